// Stand-in for androidx.viewbinding:viewbinding, which the registry does not serve: only the member that the
// project's generated binding classes (src/main/java/.../databinding) call.
package androidx.viewbinding;

import android.view.View;

/** A binding class: typed handles to the views of one layout, with the layout's root. */
public interface ViewBinding {
  View getRoot();
}
