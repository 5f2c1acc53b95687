/*
 * Runs GenerateFusedDataset with the arguments the window passes, once per technique, on the small
 * MX and PAN pair from TestRasters, and checks the product's grid, type and values, the progress
 * bar reaching 100, the controls restored and the intermediate files removed. The job ends with a
 * modal dialog, so each run waits for it by title, presses OK, then reads the worker's result.
 * Scaling tests compare each run with one on inputs 24 times larger. Further tests cover an
 * unknown technique, cancellation, RunModule, CropRasterDomain, PanSharpSFIMplusHPF and
 * DeleteFileThroughGDAL.
 */
package fusion;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconstConstants;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One end-to-end run per technique, through GenerateFusedDataset as the window's Generate handler
 * builds it, and the parts that it runs on the way.
 */
class GenerateFusedDatasetTest {

    /**
     * A fresh directory per test; assertOnlyLeft lists it, so it must hold nothing but this test's
     * files.
     */
    @TempDir
    File dir;

    @Test
    void hpf() throws Exception {
        fuseScaled("HPF");
    }

    @Test
    void svr() throws Exception {
        fuseScaled("SVR");
    }

    @Test
    void brovey() throws Exception {
        // Indices 95 x 96 up to 96 x 96 are row 95, the last row of the 96-pixel-wide product.
        for (int[] band : fuseScaled("Brovey")) {
            // The last row is fused too.
            assertTrue(Arrays.stream(band, 95 * 96, 96 * 96).allMatch(v -> v != 0));
        }
        // A dominant first band under a bright PAN fuses to 3 x 40000 x 60000 / 60200, past 65535.
        File mx = TestRasters.mx(dir, gdalconstConstants.GDT_UInt16, (band, x, y) -> band == 0 ? 60000 : 100);
        int[] first = fuse("Brovey", mx, TestRasters.pan(dir, gdalconstConstants.GDT_UInt16, (band, x, y) -> 40000 + x))[0];
        // Every first-band sample equals 65535, so the out-of-range quotient is held at the UInt16
        // maximum instead of wrapping around.
        assertTrue(Arrays.stream(first).allMatch(v -> v == 65535));
    }

    @Test
    void ihs() throws Exception {
        fuseScaled("IHS");
    }

    @Test
    void yiq() throws Exception {
        fuseScaled("YIQ");
    }

    @Test
    void int16PairFusesAsUInt16() throws Exception {
        // TEXTURE and PAN stay below 32767, so the Int16 samples are positive; assertFused still
        // demands a UInt16 product.
        fuse("Brovey", gdalconstConstants.GDT_Int16, 1);
    }

    @Test
    void panOffTheMxGridIsFusedWhereItLies() throws Exception {
        for (String technique : new String[] {"Brovey", "YIQ"}) {
            int[][] onGrid = fuse(technique, gdalconstConstants.GDT_UInt16, 1);
            // The same PAN samples 2 m further east and south, which is half an MX pixel off its grid.
            File pan = TestRasters.write(new File(dir, "pan.tif"), gdalconstConstants.GDT_UInt16, 96, 96, 1, TestRasters.ORIGIN_X + 18,
                    TestRasters.ORIGIN_Y - 18, 1, (band, x, y) -> TestRasters.PAN.value(band, x + 2, y + 2));
            // This PAN starts 18 m inside the MX, which is 4.5 MX pixels of 4 m, against 16 m, or
            // exactly 4 pixels, for the usual one.
            int[][] offGrid = fuse(technique, TestRasters.mx(dir), pan);
            for (int band = 0; band < 3; band++) {
                for (int y = 8; y < 86; y++) {
                    for (int x = 8; x < 86; x++) {
                        // Off-grid pixel (x, y) lies on the same ground as on-grid pixel (x + 2, y
                        // + 2), since both PANs use 1 m pixels; only the 78 x 78 interior from 8
                        // to 85 is compared, within 2.
                        assertEquals(onGrid[band][(y + 2) * 96 + x + 2], offGrid[band][y * 96 + x], 2, technique + " band " + band + " at " + x + "," + y);
                    }
                }
            }
        }
    }

    /**
     * Fuses the pair, then the same pair with every sample 24 times larger, which puts the PAN
     * across 32767. Each technique scales with its inputs, so the two products differ by that
     * factor, up to rounding and a few samples where a fallback rule switches.
     */
    private int[][] fuseScaled(String technique) throws Exception {
        int[][] plain = fuse(technique, gdalconstConstants.GDT_UInt16, 1);
        // The brightest PAN sample is 900 + 500 + 55 = 1455, and 1455 x 24 = 34920, past the
        // signed 16-bit limit.
        assertScaled(technique, plain, fuse(technique, gdalconstConstants.GDT_UInt16, 24));
        return plain;
    }

    private static void assertScaled(String technique, int[][] plain, int[][] bright) {
        for (int band = 0; band < 3; band++) {
            int off = 0;
            for (int i = 0; i < plain[band].length; i++) {
                // A sample counts as off when it misses 24 times its plain value by more than 96
                // plus half that value; plain 1000 expects 24000 with a margin of 596.
                if (Math.abs(bright[band][i] - 24.0 * plain[band][i]) > 96 + 0.5 * plain[band][i]) {
                    off++;
                }
            }
            // Fewer than 1% may be off: with 9216 samples per band, at most 91.
            assertTrue(off < plain[band].length / 100, technique + " band " + band + ": " + off + " samples off");
        }
    }

    private int[][] fuse(String technique, int type, int scale) throws Exception {
        // MX and PAN get the same type and scale factor.
        File mx = TestRasters.mx(dir, type, (band, x, y) -> scale * TestRasters.TEXTURE.value(band, x, y));
        return fuse(technique, mx, TestRasters.pan(dir, type, (band, x, y) -> scale * TestRasters.PAN.value(band, x, y)));
    }

    private int[][] fuse(String technique, File mx, File pan) throws Exception {
        File output = new File(dir, "fused.tif");
        JProgressBar bar = new JProgressBar();
        AtomicInteger highest = new AtomicInteger();
        // The listener keeps the largest value the bar passed through, which must reach 100
        // whatever the bar shows at the end.
        bar.addChangeListener(e -> highest.accumulateAndGet(bar.getValue(), Math::max));
        // The button and field stand in for the window's controls; after the run the button must
        // be enabled and the field emptied.
        JButton button = new JButton();
        JTextField field = new JTextField("chosen path");
        GenerateFusedDataset worker = new GenerateFusedDataset(TestRasters.details(output), TestRasters.details(pan), TestRasters.details(mx), technique, bar,
                new Component[] {button}, new JTextField[] {field}, new ArrayList<SwingWorker>());
        worker.execute();
        JDialog over = SwingDialogs.waitFor("Output Fused File Creation Over", 600);
        assertTrue(SwingDialogs.message(over).contains("fused.tif"));
        SwingDialogs.press(over, "OK");
        // The worker finishes only after OK is pressed, then must report true within 60 s.
        assertTrue(worker.get(60, TimeUnit.SECONDS));

        assertEquals(100, highest.get());
        assertEquals("", field.getText());
        assertTrue(button.isEnabled());
        assertFused(output, pan);
        // Only the product and the two inputs may remain.
        assertOnlyLeft("fused.tif", "mx.tif", "pan.tif");
        return TestRasters.read(output);
    }

    /** The output has 3 bands on the PAN's grid, with values that are neither empty nor the PAN. */
    private static void assertFused(File output, File panFile) {
        Dataset pan = gdal.Open(panFile.getAbsolutePath(), gdalconstConstants.GA_ReadOnly);
        Dataset fused = gdal.Open(output.getAbsolutePath(), gdalconstConstants.GA_ReadOnly);
        assertNotNull(fused);
        assertEquals(3, fused.getRasterCount());
        assertEquals(gdalconstConstants.GDT_UInt16, fused.GetRasterBand(1).getDataType());
        assertEquals(pan.getRasterXSize(), fused.getRasterXSize());
        assertEquals(pan.getRasterYSize(), fused.getRasterYSize());
        assertArrayEquals(pan.GetGeoTransform(), fused.GetGeoTransform(), 1e-9);
        // Both datasets are closed before TestRasters.read opens the output again.
        fused.delete();
        pan.delete();
        for (int[] band : TestRasters.read(output)) {
            // More than half of each band is nonzero, and no band is a copy of the PAN.
            assertTrue(Arrays.stream(band).filter(v -> v != 0).count() > band.length / 2);
            assertFalse(Arrays.equals(band, TestRasters.read(panFile)[0]));
        }
    }

    /** The workers remove their intermediate files as they end, so this waits a little for them. */
    private void assertOnlyLeft(String... names) throws InterruptedException {
        String[] left = null;
        for (int i = 0; i < 100; i++) {
            // Polls up to 100 times at 100 ms, about 10 s; only the listing is sorted, so callers
            // pass names already in sorted order.
            left = dir.list();
            Arrays.sort(left);
            if (Arrays.equals(names, left)) {
                return;
            }
            Thread.sleep(100);
        }
        assertArrayEquals(names, left);
    }

    /** Starts the job on the usual pair; its steps are registered in the given list. */
    private GenerateFusedDataset start(String technique, ArrayList<SwingWorker> steps) {
        FileDetails output = TestRasters.details(new File(dir, "fused.tif"));
        GenerateFusedDataset worker = new GenerateFusedDataset(output, TestRasters.details(TestRasters.pan(dir, TestRasters.PAN)),
                TestRasters.details(TestRasters.mx(dir)), technique, new JProgressBar(), new Component[] {new JButton()},
                new JTextField[] {new JTextField()}, steps);
        worker.execute();
        return worker;
    }

    @Test
    void aFailedStepShowsTheFailureAndNoOutput() throws Exception {
        // The name matches none of the five techniques, so the job must end with the failure
        // dialog, return false and leave only the inputs.
        GenerateFusedDataset worker = start("none of the five", new ArrayList<>());
        JDialog failed = SwingDialogs.waitFor("Output Fused File Creation Failed", 120);
        SwingDialogs.press(failed, "OK");
        assertFalse(worker.get(60, TimeUnit.SECONDS));
        assertOnlyLeft("mx.tif", "pan.tif");
    }

    @Test
    void cancelStopsTheJobBeforeTheNextStep() throws Exception {
        ArrayList<SwingWorker> steps = new ArrayList<>();
        GenerateFusedDataset worker = start("Brovey", steps);
        long end = System.currentTimeMillis() + 30000;
        // Waits up to 30 s for the first step to be registered, so that cancelling hits a running
        // job.
        while (steps.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // cancel returns true only if the worker had not finished yet.
        assertTrue(worker.cancel(true));
        // Cropping takes a few seconds and the job polls every 5 s, so fusion would have started by now.
        Thread.sleep(20000);
        // No second step was registered and no product was written.
        assertEquals(1, steps.size());
        assertFalse(new File(dir, "fused.tif").exists());
    }

    @Test
    void runModuleEndsAProgramThatWritesMuchToItsErrorStream() throws Exception {
        // The shell writes 1,000,000 bytes to its error stream; RunModule must still return true
        // within 60 s, which needs sh and head on the machine.
        RunModule run = new RunModule(new ArrayList<>(Arrays.asList("sh", "-c", "head -c 1000000 /dev/zero >&2")));
        run.execute();
        assertTrue(run.get(60, TimeUnit.SECONDS));
    }

    @Test
    void cropRasterDomainCutsMxToThePanAndZeroesItWherePanIsZero() throws Exception {
        File mx = TestRasters.mx(dir);
        // The PAN is 0 in its left half.
        File pan = TestRasters.pan(dir, (band, x, y) -> x < 48 ? 0 : TestRasters.PAN.value(band, x, y));
        FileDetails cropped = new FileDetails();
        CropRasterDomain crop = new CropRasterDomain(cropped, TestRasters.details(mx), TestRasters.details(pan), null);
        crop.execute();
        assertTrue(crop.get(60, TimeUnit.SECONDS));

        // The cropped MX is written beside the MX with _CROP added to its name.
        assertEquals(new File(dir, "mx_CROP.tif").getAbsolutePath(), cropped.getAbsoluteFileName());
        Dataset dataset = gdal.Open(cropped.getAbsoluteFileName(), gdalconstConstants.GA_ReadOnly);
        assertEquals(4, dataset.getRasterCount());
        assertEquals(24, dataset.getRasterXSize());
        assertEquals(24, dataset.getRasterYSize());
        // The 96 m PAN starts 16 m in, so at 4 m per MX pixel the crop is 24 x 24 pixels starting
        // at MX pixel (4, 4), with the same 4 m pixels.
        assertArrayEquals(new double[] {TestRasters.ORIGIN_X + 16, 4, 0, TestRasters.ORIGIN_Y - 16, 0, -4}, dataset.GetGeoTransform(), 1e-9);
        dataset.delete();
        int[][] values = TestRasters.read(cropped.getFileObject());
        for (int band = 0; band < 4; band++) {
            for (int y = 0; y < 24; y++) {
                for (int x = 0; x < 24; x++) {
                    // The PAN is 0 for its first 48 m, which is 12 MX pixels; elsewhere the value
                    // is the MX's own at (x + 4, y + 4), unchanged.
                    int expected = x < 12 ? 0 : TestRasters.TEXTURE.value(band, x + 4, y + 4);
                    assertEquals(expected, values[band][y * 24 + x], "band " + band + " at " + x + "," + y);
                }
            }
        }
        assertOnlyLeft("mx.tif", "mx_CROP.tif", "pan.tif");
    }

    @Test
    void sfimPlusHpfWritesItsOutputBesideTheMx() throws Exception {
        // The same 24-fold check as the techniques above.
        assertScaled("SFIM+HPF", sfimPlusHpf(1), sfimPlusHpf(24));
    }

    private int[][] sfimPlusHpf(int scale) throws Exception {
        File mx = TestRasters.mx(dir, gdalconstConstants.GDT_UInt16, (band, x, y) -> scale * TestRasters.TEXTURE.value(band, x, y));
        File pan = TestRasters.pan(dir, (band, x, y) -> scale * TestRasters.PAN.value(band, x, y));
        FileDetails cropped = new FileDetails();
        CropRasterDomain crop = new CropRasterDomain(cropped, TestRasters.details(mx), TestRasters.details(pan), null);
        crop.execute();
        // Its result is not checked here; get only waits for the crop before fusion starts.
        crop.get(60, TimeUnit.SECONDS);
        FileDetails output = new FileDetails();
        // The output starts empty; the worker names it after the cropped MX, beside it.
        PanSharpSFIMplusHPF fusion = new PanSharpSFIMplusHPF(output, TestRasters.details(pan), cropped, new JProgressBar());
        fusion.execute();
        assertTrue(fusion.get(300, TimeUnit.SECONDS));

        assertEquals(new File(dir, "mx_CROP-PS-SFIM-HPF.tif").getAbsolutePath(), output.getAbsoluteFileName());
        assertFused(output.getFileObject(), pan);
        // The cropped MX stays, since this test runs the steps itself rather than through
        // GenerateFusedDataset.
        assertOnlyLeft("mx.tif", "mx_CROP-PS-SFIM-HPF.tif", "mx_CROP.tif", "pan.tif");
        return TestRasters.read(output.getFileObject());
    }

    @Test
    void deleteFileThroughGdalRemovesARaster() {
        File mx = new File(dir, "mx.tif");
        FileDetails none = new FileDetails();
        List<Predicate<String>> deletes = Arrays.asList(
                new PanSharpBlockSVR(none, none, none, null)::DeleteFileThroughGDAL,
                new PanSharpBrovey(none, none, none, null)::DeleteFileThroughGDAL,
                new PanSharpIHS(none, none, none, null)::DeleteFileThroughGDAL,
                new PanSharpYIQ(none, none, none, null)::DeleteFileThroughGDAL);
        for (Predicate<String> delete : deletes) {
            // Each deleter gets a freshly written mx.tif, and must return true and remove it.
            TestRasters.mx(dir);
            assertTrue(delete.test(mx.getAbsolutePath()));
            assertFalse(mx.exists());
        }
    }
}
