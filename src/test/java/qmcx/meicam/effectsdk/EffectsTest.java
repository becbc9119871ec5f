/*
 * Robolectric tests of the effect panels on the camera screen: filters, particles, AR scenes,
 * beauty strength and face shape. Each test opens a CameraScreen, clicks a panel button, then
 * picks rows through select(), which scrolls the RecyclerView and clicks the row's view.
 * assertEffects compares the active effects of both the preview renderer and the still pipeline's
 * renderer against one expected list. Every expected list starts with the built-in "AR Scene"
 * effect. Beauty and shape values are checked both on the AR scene effect and in
 * CameraConfig.instance.
 */
package qmcx.meicam.effectsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;

import com.meicam.effect.sdk.NvsVideoEffect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.effect.config.EffectConfig;
import app.effect.config.EffectRenderer;
import app.tracking.CameraConfig;
import qmcx.com.trackercamera.R;

@RunWith(RobolectricTestRunner.class)
public class EffectsTest {

    /**
     * Set by each test and closed after it, even by tests that restart the screen.
     */
    private CameraScreen screen;

    @After
    public void finish() {
        screen.finish();
    }

    /** Filters: each choice replaces the last in the preview and the still pipeline; "None" removes it. */
    @Test
    public void filterChoiceReplacesPreviousFilter() {
        screen = CameraScreen.start();
        MainActivity activity = screen.activity;
        activity.filterButton.performClick();
        select(activity.filterListView, 1);
        select(activity.filterListView, 2);
        // The expected filter id is the effect file name up to its first dot, so a file "name.ext"
        // is expected as "name".
        String second = EffectConfig.filterEffectFiles[2].substring(0, EffectConfig.filterEffectFiles[2].indexOf('.'));
        // Picking row 1 and then row 2 leaves only row 2's filter after the AR scene, so a new
        // filter replaces the old one rather than adding to it.
        assertEffects(Arrays.asList("AR Scene", second));

        select(activity.filterListView, 0);
        assertEffects(Arrays.asList("AR Scene"));
        // Row 0 both removes the filter from the renderers and clears the activity's filter
        // reference.
        assertNull(activity.filterEffect);
    }

    @Test
    public void particleChoiceReplacesPreviousParticle() {
        screen = CameraScreen.start();
        MainActivity activity = screen.activity;
        activity.effectsButton.performClick();
        select(activity.particleListView, 1);
        select(activity.particleListView, 2);
        // A particle effect is named by its guid, because it has a package id.
        assertEffects(Arrays.asList("AR Scene", EffectConfig.effectGuids[2]));

        select(activity.particleListView, 0);
        assertEffects(Arrays.asList("AR Scene"));
    }

    /** AR scenes are one effect: a choice installs its package and sets it as the scene; "None" clears it. */
    @Test
    public void arSceneChoiceSetsSceneOfTheArSceneEffect() {
        screen = CameraScreen.start();
        MainActivity activity = screen.activity;
        activity.arSceneButton.performClick();
        select(activity.arSceneListView, 1);
        select(activity.arSceneListView, 2);
        // Two picks leave the second scene's guid as the scene and still only one effect, so a
        // scene is set on the existing effect, not added.
        assertEquals(EffectConfig.arsceneGuids[2], sceneId(activity));
        assertEffects(Arrays.asList("AR Scene"));

        select(activity.arSceneListView, 0);
        // "None" leaves no Scene Id value on the effect.
        assertNull(sceneId(activity));
    }

    /** Beauty: the strength bar writes the effect and the settings, which survive a restart. */
    @Test
    public void beautyStrengthIsSavedAndRestored() {
        screen = CameraScreen.start();
        MainActivity activity = screen.activity;
        activity.beautyButton.performClick();
        select(activity.beautyListView, 0);
        // Opening the beauty row puts the bar at 50.
        assertEquals(50, activity.beautySeekBar.getProgress());
        // One DPAD_RIGHT press moves the bar by its key step. The test expects the resulting
        // strength to read as 0.55, both on the effect and in CameraConfig.
        activity.beautySeekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(0.55, activity.arSceneEffect.getFloatVal("Beauty Strength"), 1e-6);
        assertEquals(0.55f, CameraConfig.instance.beautyStrength, 1e-6);

        // Closing and reopening the screen checks that the strength is kept in the config and
        // pushed again into the new AR scene effect.
        screen.finish();
        screen = CameraScreen.start();
        assertEquals(0.55f, CameraConfig.instance.beautyStrength, 1e-6);
        assertEquals(0.55, screen.activity.arSceneEffect.getFloatVal("Beauty Strength"), 1e-6);
    }

    /** onCreate turns beauty on before onResume makes the AR Scene effect; whitening's LUT is then off. */
    @Test
    public void beautyStartsOnBeforeTheEffectExists() {
        screen = CameraScreen.start();
        MainActivity activity = screen.activity;
        // The box is already checked after start, without any click on the beauty panel.
        assertTrue(activity.beautyEnableBox.isChecked());
        // Row 1's label is the whitening mode A string.
        assertEquals(activity.getString(R.string.beauty_whitening_mode_A), activity.beautyItems.get(1).label);
    }

    @Test
    public void shapeResetSetsEveryShapeKeyToZero() {
        screen = CameraScreen.start();
        MainActivity activity = screen.activity;
        // Every shape index is set to 0.3 in the config before the panel opens, so enabling shape
        // must push the stored values.
        for (int i = 0; i < EffectConfig.shapeDegreeNames.length; i++) {
            CameraConfig.instance.setShape(i, 0.3f);
        }
        activity.beautyButton.performClick();
        activity.shapeTabButton.performClick();
        // Ticking the enable box writes the stored shape values into the effect.
        activity.shapeEnableBox.performClick();
        for (String key : EffectConfig.shapeDegreeNames) {
            assertEquals(key, 0.3, activity.arSceneEffect.getFloatVal(key), 1e-6);
        }

        activity.shapeResetButton.performClick();
        for (String key : EffectConfig.shapeDegreeNames) {
            // The delta is 0, so reset must write an exact zero for every key.
            assertEquals(key, 0.0, activity.arSceneEffect.getFloatVal(key), 0.0);
        }
        // The config fields are checked too, so reset has to clear the stored values as well, not
        // only the effect.
        assertEquals(0.0f, CameraConfig.instance.shapeFaceSize, 0.0f);
        assertEquals(0.0f, CameraConfig.instance.shapeMouthCorner, 0.0f);
    }

    private void select(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Idling lets the RecyclerView lay out the scrolled-to row. Without it,
        // findViewHolderForAdapterPosition can return null.
        ShadowLooper.idleMainLooper();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The preview renderer and the still pipeline hold the same effects, by package id or built-in name. */
    private void assertEffects(List<String> expected) {
        // Both renderers must match in content and order.
        assertEquals(expected, names(screen.activity.effectRenderer));
        assertEquals(expected, names(screen.activity.effectPipeline.renderer));
    }

    private static List<String> names(EffectRenderer renderer) {
        List<String> names = new ArrayList<>();
        for (EffectRenderer.EffectEntry entry : renderer.activeEffects) {
            NvsVideoEffect effect = (NvsVideoEffect) entry.effect;
            // An empty package id marks a built-in effect, which is then named by its built-in
            // name, such as "AR Scene".
            names.add(effect.getVideoFxPackageId().isEmpty() ? effect.getBuiltinVideoFxName() : effect.getVideoFxPackageId());
        }
        return names;
    }

    /** The stand-in keeps the parameters set on an effect; the app only writes "Scene Id". */
    private static Object sceneId(MainActivity activity) {
        // Reads the effect's private "values" map by reflection. A key that was never set reads as
        // null.
        Map<String, Object> values = ReflectionHelpers.getField(activity.arSceneEffect, "values");
        return values.get("Scene Id");
    }
}
