// Stand-in for androidx.viewbinding (served only by Google's Maven repository): the one interface.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
