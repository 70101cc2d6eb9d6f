package space.valdenex.school;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Raises the native rich notification for pushes marked rich:"1", then
 * forwards every message to the push-notifications plugin's own service
 * via super.
 */
public class SchoolMessagingService extends MessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only rich exactly "1" gets the native notification. A failure there is swallowed, so
        // super still runs.
        if ("1".equals(message.getData().get("rich"))) {
            try { RichNotifier.show(getApplicationContext(), message.getData()); }
            catch (Exception ignored) {}
        }
        super.onMessageReceived(message);
    }
}
