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

    @TempDir
    File dir;

    @Test
    void hpf() throws Exception {
        fuse("HPF");
    }

    @Test
    void svr() throws Exception {
        fuse("SVR");
    }

    @Test
    void brovey() throws Exception {
        for (int[] band : fuse("Brovey")) {
            // The last row is fused too.
            assertTrue(Arrays.stream(band, 95 * 96, 96 * 96).allMatch(v -> v != 0));
        }
    }

    @Test
    void ihs() throws Exception {
        fuse("IHS");
    }

    @Test
    void yiq() throws Exception {
        fuse("YIQ");
    }

    @Test
    void int16PairFusesAsUInt16() throws Exception {
        fuse("Brovey", gdalconstConstants.GDT_Int16);
    }

    private int[][] fuse(String technique) throws Exception {
        return fuse(technique, gdalconstConstants.GDT_UInt16);
    }

    private int[][] fuse(String technique, int type) throws Exception {
        File mx = TestRasters.mx(dir, type);
        File pan = TestRasters.pan(dir, type, TestRasters.PAN);
        File output = new File(dir, "fused.tif");
        JProgressBar bar = new JProgressBar();
        AtomicInteger highest = new AtomicInteger();
        bar.addChangeListener(e -> highest.accumulateAndGet(bar.getValue(), Math::max));
        JButton button = new JButton();
        JTextField field = new JTextField("chosen path");
        GenerateFusedDataset worker = new GenerateFusedDataset(TestRasters.details(output), TestRasters.details(pan), TestRasters.details(mx), technique, bar,
                new Component[] {button}, new JTextField[] {field}, new ArrayList<SwingWorker>());
        worker.execute();
        JDialog over = SwingDialogs.waitFor("Output Fused File Creation Over", 600);
        assertTrue(SwingDialogs.message(over).contains("fused.tif"));
        SwingDialogs.press(over, "OK");
        assertTrue(worker.get(60, TimeUnit.SECONDS));

        assertEquals(100, highest.get());
        assertEquals("", field.getText());
        assertTrue(button.isEnabled());
        assertFused(output, TestRasters.read(pan)[0]);
        assertOnlyLeft("fused.tif", "mx.tif", "pan.tif");
        return TestRasters.read(output);
    }

    /** The output has 3 bands on the PAN's grid, with values that are neither empty nor the PAN. */
    private static void assertFused(File output, int[] pan) {
        Dataset fused = gdal.Open(output.getAbsolutePath(), gdalconstConstants.GA_ReadOnly);
        assertNotNull(fused);
        assertEquals(3, fused.getRasterCount());
        assertEquals(gdalconstConstants.GDT_UInt16, fused.GetRasterBand(1).getDataType());
        assertEquals(96, fused.getRasterXSize());
        assertEquals(96, fused.getRasterYSize());
        assertArrayEquals(new double[] {TestRasters.ORIGIN_X + 16, 1, 0, TestRasters.ORIGIN_Y - 16, 0, -1}, fused.GetGeoTransform(), 1e-9);
        fused.delete();
        for (int[] band : TestRasters.read(output)) {
            assertTrue(Arrays.stream(band).filter(v -> v != 0).count() > band.length / 2);
            assertFalse(Arrays.equals(band, pan));
        }
    }

    /** The workers remove their intermediate files as they end, so this waits a little for them. */
    private void assertOnlyLeft(String... names) throws InterruptedException {
        String[] left = null;
        for (int i = 0; i < 100; i++) {
            left = dir.list();
            Arrays.sort(left);
            if (Arrays.equals(names, left)) {
                return;
            }
            Thread.sleep(100);
        }
        assertArrayEquals(names, left);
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

        assertEquals(new File(dir, "mx_CROP.tif").getAbsolutePath(), cropped.getAbsoluteFileName());
        Dataset dataset = gdal.Open(cropped.getAbsoluteFileName(), gdalconstConstants.GA_ReadOnly);
        assertEquals(4, dataset.getRasterCount());
        assertEquals(24, dataset.getRasterXSize());
        assertEquals(24, dataset.getRasterYSize());
        assertArrayEquals(new double[] {TestRasters.ORIGIN_X + 16, 4, 0, TestRasters.ORIGIN_Y - 16, 0, -4}, dataset.GetGeoTransform(), 1e-9);
        dataset.delete();
        int[][] values = TestRasters.read(cropped.getFileObject());
        for (int band = 0; band < 4; band++) {
            for (int y = 0; y < 24; y++) {
                for (int x = 0; x < 24; x++) {
                    int expected = x < 12 ? 0 : TestRasters.TEXTURE.value(band, x + 4, y + 4);
                    assertEquals(expected, values[band][y * 24 + x], "band " + band + " at " + x + "," + y);
                }
            }
        }
        assertOnlyLeft("mx.tif", "mx_CROP.tif", "pan.tif");
    }

    @Test
    void sfimPlusHpfWritesItsOutputBesideTheMx() throws Exception {
        File mx = TestRasters.mx(dir);
        File pan = TestRasters.pan(dir, TestRasters.PAN);
        FileDetails cropped = new FileDetails();
        CropRasterDomain crop = new CropRasterDomain(cropped, TestRasters.details(mx), TestRasters.details(pan), null);
        crop.execute();
        crop.get(60, TimeUnit.SECONDS);
        FileDetails output = new FileDetails();
        PanSharpSFIMplusHPF fusion = new PanSharpSFIMplusHPF(output, TestRasters.details(pan), cropped, new JProgressBar());
        fusion.execute();
        assertTrue(fusion.get(300, TimeUnit.SECONDS));

        assertEquals(new File(dir, "mx_CROP-PS-SFIM-HPF.tif").getAbsolutePath(), output.getAbsoluteFileName());
        assertFused(output.getFileObject(), TestRasters.read(pan)[0]);
        assertOnlyLeft("mx.tif", "mx_CROP-PS-SFIM-HPF.tif", "mx_CROP.tif", "pan.tif");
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
            TestRasters.mx(dir);
            assertTrue(delete.test(mx.getAbsolutePath()));
            assertFalse(mx.exists());
        }
    }
}
