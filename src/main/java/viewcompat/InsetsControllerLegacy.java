package viewcompat;

import android.view.View;
import android.view.Window;

import insets.InsetsControllerBase;

/**
 * Before API 26 only the status bar has a light appearance, set on the decor view.
 */
public class InsetsControllerLegacy extends InsetsControllerBase {
    public final Window window;

    public InsetsControllerLegacy(Window window) {
        this.window = window;
    }

    @Override
    public void setLightStatusBars(boolean light) {
        setSystemUiFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
    }

    @Override
    public void setLightNavigationBars(boolean light) {
    }

    protected final void setSystemUiFlag(int flag, boolean set) {
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(set ? flags | flag : flags & ~flag);
    }
}
