// Stand-in for androidx.viewbinding.ViewBinding, the one-method interface of the Android Gradle
// plugin's view binding runtime, which Maven Central does not serve.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
