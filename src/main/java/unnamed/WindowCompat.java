package unnamed;

import android.graphics.Color;
import android.view.Window;
import android.view.WindowInsetsController;

// 边到边绘制：系统栏透明，图标用浅色背景下的深色样式
public abstract class WindowCompat {
    public static void enableEdgeToEdge(Window window) {
        window.setDecorFitsSystemWindows(false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
    }

    public static void configureInsetsController(WindowInsetsController controller) {
        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        controller.setSystemBarsAppearance(light, light);
    }
}
