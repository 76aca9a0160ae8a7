package viewcompat;

import android.view.Window;
import android.view.WindowInsetsController;

import insets.InsetsControllerBase;

public final class InsetsControllerApi30 extends InsetsControllerBase {
    public final Window window;

    public InsetsControllerApi30(Window window) {
        this.window = window;
    }

    @Override
    public void setLightStatusBars(boolean light) {
        setAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, light);
    }

    @Override
    public void setLightNavigationBars(boolean light) {
        setAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, light);
    }

    private void setAppearance(int appearance, boolean set) {
        window.getInsetsController().setSystemBarsAppearance(set ? appearance : 0, appearance);
    }
}
