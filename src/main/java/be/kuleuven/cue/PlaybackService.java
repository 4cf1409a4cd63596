package be.kuleuven.cue;

import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.RemoteException;

import b3.a3_2;
import b3.c3_2;
import b3.d3;
import b3.e3_2;
import b3.g2_2;
import b3.g3_2;
import b3.p1_2;
import b3.v1_2;

import h1.d0_2;

import java.util.HashSet;
import java.util.Objects;

import q4.l0_2;
import q4.w_2;
import q4.y_2;

/**
 * Hosts a player and a media session that exposes one custom command and a custom layout button.
 */
class PlaybackService extends g2_2 {


    public d0_2 player = null;
    public SessionCallback callback = new SessionCallback();

    /**
     * This function is called when the playback service is instantiated.
     */
    @Override
    public final void onCreate() {
        super.onCreate();

        // Create a player
        h1.p_2 playerBuilder = new h1.p_2(this);
        // The builder may be used only once. The check fails if a player was already built from
        // it, and the flag marks it as used.
        d1.a_2.i(!playerBuilder.t);
        playerBuilder.t = true;
        player = new d0_2(playerBuilder);

        // Create a media session for the player
        Bundle sessionExtras = Bundle.EMPTY;
        w_2.b_2 unusedIterator = w_2.c;
        l0_2 emptyLayout = l0_2.f;
        SessionCallback sessionCallback = callback;
        // The session constructor needs a non-null callback, so this fails early with a clear
        // error.
        Objects.requireNonNull(sessionCallback);
        b3.a_2 bitmapLoader = new b3.a_2(new f1.i_2(this));
        // The session is not kept in a field; the constructor registers it with the service.
        new p1_2(this, "", player, emptyLayout, sessionCallback, sessionExtras, bitmapLoader, true, true);
    }

    public PlaybackService() {}

    @Override
    public final void c() {
    }

    /** A session callback adding a custom command and a custom layout button. */
    public final class SessionCallback implements p1_2.a_2 {

        @Override
        public final p1_2.b_2 a() {
            a1.d0_2.a_2 playerCommands = p1_2.b_2.f;
            e3_2 defaultCommands = p1_2.b_2.e;
            Object unusedCommands = p1_2.b_2.e;
            Objects.requireNonNull(defaultCommands);
            y_2 commandSet = defaultCommands.b;
            // Copies the default command set so that adding the custom command does not change the
            // shared defaults.
            HashSet availableCommands = new HashSet<>(commandSet);
            Object unusedCommandField = d3.e;
            Bundle commandExtras = new Bundle();
            // This name must equal the one used by the layout button in h, or the button's command
            // is not in the allowed set.
            availableCommands.add(new d3("CustomCommandName", commandExtras));
            e3_2 sessionCommands = new e3_2(availableCommands, null);
            return new p1_2.b_2(sessionCommands, playerCommands);
        }

        @Override
        public final void h(p1_2 mediaSession, p1_2.d_2 controller) {
            Bundle buttonExtras = Bundle.EMPTY;
            d3 customCommand = new d3("CustomCommandName", new Bundle());
            // The -1 is passed as the button's player command, so the button uses only the custom
            // session command.
            w_2 layout = w_2.n(new b3.b_2(customCommand, -1, R.drawable.cue_app_icon, "Save to favorites", buttonExtras, false));
            Objects.requireNonNull(mediaSession);
            d1.a_2.h(layout, "layout must not be null");
            v1_2 sessionImpl = mediaSession.a;
            w_2 layoutCopy = w_2.k(layout);
            // Update the player's custom layout when the controller is the notification controller
            if (sessionImpl.i(controller)) {
                a3_2 playerWrapper = sessionImpl.s;
                playerWrapper.f = layoutCopy;
                sessionImpl.h.P(playerWrapper);
            }
            g3_2 result;
            try {
                c3_2 futureManager = sessionImpl.g.d.g(controller);
                int sequenceNumber = 0;
                if (futureManager != null) {
                    sequenceNumber = futureManager.a(v1_2.z).i;
                } else {
                    // With no future manager and no connection, the result is -100; the same code
                    // is used for a dead controller.
                    if (!sessionImpl.h(controller)) {
                        t4.j_2.u(new g3_2(-100));
                        return;
                    }
                    t4.j_2.u(new g3_2(0));
                }
                p1_2.c_2 controllerCallback = controller.e;
                if (controllerCallback != null) {
                    controllerCallback.s(sequenceNumber, layoutCopy);
                }
                return;
            } catch (DeadObjectException e) {
                sessionImpl.o(controller);
                result = new g3_2(-100);
            } catch (RemoteException e) {
                d1.o_2.i("MSImplBase", "Exception in " + controller.toString(), e);
                result = new g3_2(-1);
            }
            t4.j_2.u(result);
        }
    }
}
