# Arguments: the committed R.java, the R.java aapt2 wrote, then the app's sources. Prints every resource that the
# sources name (R.type.name, not android.R) whose linked id is missing or differs from the committed one.
FNR == 1 { f++ }
f <= 2 && /class [a-z]+/ { t = $0; sub(/.*class /, "", t); sub(/[^a-z].*/, "", t) }
f <= 2 && t != "styleable" && match($0, /int [A-Za-z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+)/) {
    n = substr($0, RSTART + 4, RLENGTH - 4); v = n; sub(/ *=.*/, "", n); sub(/.*= */, "", v)
    if (f == 1) want[t "." n] = sprintf("0x%08x", v); else got[t "." n] = tolower(v)
}
f > 2 {
    s = $0
    while (match(s, /(^|[^.A-Za-z0-9_])R\.[a-z]+\.[A-Za-z0-9_]+/)) {
        u = substr(s, RSTART, RLENGTH); sub(/^[^R]*R\./, "", u); used[u] = 1; s = substr(s, RSTART + RLENGTH)
    }
}
END { for (k in used) if (want[k] == "" || got[k] != want[k]) print "R." k " = " want[k] ", linked: " got[k] }
