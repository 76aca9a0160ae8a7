package insets;

import java.util.Collections;
import java.util.List;

/**
 * Sets the light appearance of the system bars, so that their icons are drawn dark.
 */
public abstract class InsetsControllerBase {
    public abstract void setLightStatusBars(boolean light);

    public abstract void setLightNavigationBars(boolean light);

    public static List<String> singletonList(String element) {
        return Collections.singletonList(element);
    }
}
