package insets;

/**
 * Sets the light appearance of the system bars, so that their icons are drawn dark.
 */
public abstract class InsetsControllerBase {
    public abstract void setLightStatusBars(boolean light);

    public abstract void setLightNavigationBars(boolean light);
}
