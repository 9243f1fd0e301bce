# The committed R.java (ids in decimal) as an aapt2 --stable-ids file, so that linking keeps its ids:
#   com.ralmevia.cotizapro:layout/activity_main = 0x7f0b001d   (a style Base_AppTheme is Base.AppTheme)
/class [a-z]+/ { t = $0; sub(/.*class /, "", t); sub(/[^a-z].*/, "", t) }
t != "styleable" && match($0, /int [A-Za-z0-9_]+ *= *[0-9]+/) {
    n = substr($0, RSTART + 4, RLENGTH - 4); v = n; sub(/ *=.*/, "", n); sub(/.*= */, "", v)
    if (t == "style") gsub(/_/, ".", n)
    printf "%s:%s/%s = 0x%08x\n", pkg, t, n, v
}
