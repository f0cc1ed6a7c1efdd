/*
 * Robolectric tests of the collect form, the distance, phi and shutter controls, and what they
 * send to a detector server process. The checks use the server's request log and the values shown.
 * launch starts a server of the given detector type and logs in. For admin it waits until the
 * distance reads 150, which shows that status polling is running. The methods run in name order,
 * so the guest test, whose refused login keeps retrying, comes last. @After destroys the activity
 * and then stops the server.
 */
package com.elnovia.mar345;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import eu.hansolo.enzo.Lcd;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A refused login leaves its status thread trying again: that test comes last */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GoniometerTest {
    private Detector detector;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * The type chooses the detector model, and the model changes the scan-mode list. The tests
     * expect 6 modes for "345S" and 8 for "345X".
     */
    private void launch(String type, String user) throws Exception {
        detector = new Detector(type);
        detector.pointAppHere(user, "mar345");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        if (user.equals("admin"))
            assertTrue(Detector.waitFor(() -> lcd(R.id.Stsdist).getValue() == 150f));
    }

    private Lcd lcd(int id) {
        return activity.findViewById(id);
    }

    private ToggleButton toggle(int id) {
        return activity.findViewById(id);
    }

    @After
    public void stopDetector() throws Exception {
        controller.pause().stop().destroy();
        detector.stop();
    }

    @Test
    public void collectPostsTheFormAndTheServerCountsFrames() throws Exception {
        launch("345S", "admin");
        Spinner modes = activity.findViewById(R.id.collect_scanmode);
        assertEquals(6, modes.getAdapter().getCount());       // scanmode_mar345b for a 345S
        ((EditText) activity.findViewById(R.id.collect_nfrm)).setText("3");
        ((EditText) activity.findViewById(R.id.collect_root)).setText("lysozyme");
        // Clicking the go toggle sends the form.
        toggle(R.id.collect_go).performClick();

        // The logged JSON carries the two fields typed in. Every other field keeps the form's
        // starting value, such as time 60, dphi 1.0, and a distance of 150.00 taken from the
        // status.
        assertTrue(Detector.waitFor(() -> detector.received("POST /json {\"dir\":\"auto\",\"root\":\"lysozyme\",\"mode\":0,\"nfrm\":3,\"ffrm\":1,\"time\":60,\"dphi\":1.0,\"phi\":0.000,\"distance\":150.00}")));
        // Three frames of dphi 1.0 starting at phi 0 end with phi at 3, frame end 3 and none left
        // to do.
        assertTrue(Detector.waitFor(() -> Mar345status.getFrameEnd() == 3 && Mar345status.getFrameTodo() == 0
                && "lysozyme".equals(Mar345status.getFrameRoot()) && lcd(R.id.Stsphi).getValue() == 3f));
    }

    @Test
    public void collectRefusesANonNumericField() throws Exception {
        launch("345", "admin");
        ((EditText) activity.findViewById(R.id.collect_time)).setText("ten");
        toggle(R.id.collect_go).performClick();

        // The non-numeric time is refused with a dialog that names the field and the value.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid TIME: ten", shadowOf(dialog).getMessage().toString());
        dialog.dismiss();           // an open dialog keeps Robolectric's frames running
        // The pause gives any request time to reach the server log before the check that none was
        // sent.
        Thread.sleep(1000);
        assertFalse(detector.received("POST /json"));
    }

    @Test
    public void distanceMovesByTheStepNeverBelowTen() throws Exception {
        launch("345", "admin");
        Detector.prefs().edit().putString("dist_key", "200").commit();
        // Called directly so that the step of 200 set above is in effect before the click.
        activity.onResume();
        // The move goes 150 - 200 = -50, which is raised to the floor of 10, so the command is
        // move/distance/10.0.
        toggle(R.id.Distneg).performClick();

        assertTrue(detector.received("GET /cmd/move/distance/10.0"));
        // The shutter is disabled while a motor moves and enabled again when the move ends.
        assertFalse(toggle(R.id.Shutter).isEnabled());
        assertTrue(Detector.waitFor(() -> lcd(R.id.Stsdist).getValue() == 10f && toggle(R.id.Shutter).isEnabled()));
        assertFalse(toggle(R.id.Distneg).isChecked());
        assertEquals(10.0, Mar345status.getMotorSavedPos(Motor.DISTANCE.ordinal()), 0);

        toggle(R.id.Distpos).performClick();
        // 10 + 200 gives 210.0.
        assertTrue(detector.received("GET /cmd/move/distance/210.0"));
        // A second click on a moving toggle sends an abort instead of a move.
        toggle(R.id.Distpos).performClick();
        assertTrue(Detector.waitFor(() -> detector.received("GET /cmd/abort")));
        // After the abort the phi controls can be used again.
        assertTrue(toggle(R.id.Phipos).isEnabled());
    }

    @Test
    public void phiMovesAQuarterTurnAndUntoggleAborts() throws Exception {
        launch("345", "admin");
        toggle(R.id.Phineg).performClick();              // from 0: the nearest quarter is 0, lifted to 360
        assertTrue(Detector.waitFor(() -> detector.received("GET /cmd/move/phi/270.000")));
        // The toggle releases itself once phi reaches its target.
        assertTrue(Detector.waitFor(() -> lcd(R.id.Stsphi).getValue() == 270f && !toggle(R.id.Phineg).isChecked()));

        // 270 + 90 gives 360.
        toggle(R.id.Phipos).performClick();              // from 270 to 360
        assertTrue(Detector.waitFor(() -> detector.received("GET /cmd/move/phi/360.000")));
        toggle(R.id.Phipos).performClick();
        assertTrue(Detector.waitFor(() -> detector.received("GET /cmd/abort")));
    }

    @Test
    public void phiBelowZeroShowsWithinOneTurn() throws Exception {
        launch("345", "admin");
        // The command goes straight to the server. The display folds -30 into one turn as -30 +
        // 360 = 330.
        Rest.sendcmd("cmd/move/phi/-30");
        assertTrue(Detector.waitFor(() -> lcd(R.id.Stsphi).getValue() == 330f));
        toggle(R.id.Phipos).performClick();              // 330 is nearest to 360, which wraps to 0
        assertTrue(Detector.waitFor(() -> detector.received("GET /cmd/move/phi/90.000")));
    }

    @Test
    public void shutterOpensAndCloses() throws Exception {
        launch("345X", "admin");
        // A "345X" lists 8 scan modes.
        assertEquals(8, ((Spinner) activity.findViewById(R.id.collect_scanmode)).getAdapter().getCount());
        toggle(R.id.Shutter).performClick();
        assertTrue(Detector.waitFor(() -> detector.received("GET /cmd/shutter/open")));
        // The Martin toggle follows the open shutter, and the ion chamber reads high while the
        // shutter is open.
        assertTrue(Detector.waitFor(() -> toggle(R.id.Martin).isChecked() && lcd(R.id.Stsic1).getValue() > 1000f));

        toggle(R.id.Shutter).performClick();
        assertTrue(Detector.waitFor(() -> detector.received("GET /cmd/shutter/close")));
        assertTrue(Detector.waitFor(() -> !toggle(R.id.Martin).isChecked() && lcd(R.id.Stsic1).getValue() < 10f));
    }

    @Test
    public void zMovesAreIgnoredWithoutAuthorisation() throws Exception {
        // The "guest" login is refused, so the user shown in the toast is "none".
        launch("345", "guest");
        assertTrue(Detector.waitFor(() -> "mar345 - Wrong user/password".equals(activity.getActionBar().getTitle())));
        toggle(R.id.Phipos).performClick();
        assertFalse(toggle(R.id.Phipos).isChecked());
        assertTrue(ShadowToast.showedToast("Action ignored for user none"));
        // No /cmd/ request is sent at all.
        assertFalse(detector.received("GET /cmd/"));
    }
}
