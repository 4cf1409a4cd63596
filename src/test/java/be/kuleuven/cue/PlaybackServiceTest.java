/*
 * Checks that PlaybackService serves a media session the way the system reaches it: the manifest
 * must declare the service for the media session action, a MediaController binds to it and must
 * see the custom command and a Save to favorites button carrying it, and destroying the service
 * must release its player.
 */
package be.kuleuven.cue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import androidx.media3.session.CommandButton;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    @Test
    public void controllerGetsCustomCommandAndFavoritesButton() throws Exception {
        Cue app = Screens.app();
        ComponentName component = new ComponentName(app, PlaybackService.class);
        // Android binds the service that the manifest declares for this action.
        Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component);
        // The manifest must resolve the media session action to PlaybackService.
        assertEquals(component.getClassName(), app.getPackageManager().resolveService(bind, 0).serviceInfo.name);
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class, bind).create();
        // Robolectric binds no real services, so the service's own binder is handed to bindService
        // for this component.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.get().onBind(bind));

        // The controller connects through the main looper, which waitFor idles until the future is
        // done.
        ListenableFuture<MediaController> future = new MediaController.Builder(app, new SessionToken(app, component)).buildAsync();
        Screens.waitFor("the controller", future::isDone);
        MediaController controller = future.get();

        SessionCommand custom = new SessionCommand("CustomCommandName", android.os.Bundle.EMPTY);
        assertTrue(controller.getAvailableSessionCommands().contains(custom));
        // The custom layout arrives after connection, so it is waited for separately.
        Screens.waitFor("the custom layout", () -> !controller.getCustomLayout().isEmpty());
        List<CommandButton> layout = controller.getCustomLayout();
        assertEquals("Save to favorites", layout.get(0).displayName.toString());
        assertEquals(custom, layout.get(0).sessionCommand);
        controller.release();

        service.destroy();
        assertTrue(service.get().player.isReleased());
    }
}
