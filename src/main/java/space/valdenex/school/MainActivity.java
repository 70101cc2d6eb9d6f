package space.valdenex.school;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;

import com.getcapacitor.BridgeActivity;

/**
 * Capacitor bridge activity; it registers SchoolNativePlugin, whose preferences the widget reads.
 */
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Плагин регистрируется до super.onCreate, чтобы мост
        // подхватил его при инициализации.
        registerPlugin(SchoolNativePlugin.class);
        super.onCreate(savedInstanceState);
        // Edge-to-edge: контент рисуется под системными панелями.
        EdgeToEdge.enable(this);
    }
}
