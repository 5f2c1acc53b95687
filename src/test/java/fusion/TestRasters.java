package fusion;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import org.gdal.gdal.Band;
import org.gdal.gdal.Dataset;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconstConstants;

/** Small GeoTIFFs, in UTM zone 43N unless said otherwise, for the tests, written and read through the GDAL binding. */
final class TestRasters {

    /** WGS 84 latitude/longitude, which has no PROJECTION node. */
    static final String WGS_84 = "GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\","
            + "SPHEROID[\"WGS 84\",6378137,298.257223563]],PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433]]";

    static final String UTM_43N = "PROJCS[\"WGS 84 / UTM zone 43N\"," + WGS_84 + ","
            + "PROJECTION[\"Transverse_Mercator\"],PARAMETER[\"latitude_of_origin\",0],PARAMETER[\"central_meridian\",75],"
            + "PARAMETER[\"scale_factor\",0.9996],PARAMETER[\"false_easting\",500000],PARAMETER[\"false_northing\",0],UNIT[\"metre\",1]]";

    static final double ORIGIN_X = 500000;
    static final double ORIGIN_Y = 2000000;

    interface Pixel {
        int value(int band, int x, int y);
    }

    /** A textured value that differs per band and stays between 200 and 1800. */
    static final Pixel TEXTURE = (band, x, y) ->
            (int) (1000 + 400 * Math.sin(x / 3.0 + band) + 300 * Math.cos(y / 4.0 - band) + 37 * ((x * 7 + y * 13 + band * 5) % 5));

    /** A PAN with blocks of two brightness levels and a ramp inside each block. */
    static final Pixel PAN = (band, x, y) -> 900 + 500 * (((x / 6) + (y / 6)) % 2) + 11 * (x % 6);

    private TestRasters() {
    }

    static FileDetails details(File file) {
        FileDetails details = new FileDetails();
        details.setFileName(file.getAbsolutePath());
        return details;
    }

    static File write(File file, int type, int width, int height, int bands, double originX, double originY,
            double pixelSize, Pixel pixel) {
        gdal.AllRegister();
        Dataset dataset = gdal.GetDriverByName("GTiff").Create(file.getAbsolutePath(), width, height, bands, type, new String[0]);
        dataset.SetProjection(UTM_43N);
        dataset.SetGeoTransform(new double[] {originX, pixelSize, 0, originY, 0, -pixelSize});
        int size = gdal.GetDataTypeSize(type) / 8;
        for (int band = 0; band < bands; band++) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * size).order(ByteOrder.nativeOrder());
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int value = pixel.value(band, x, y);
                    if (size == 1) {
                        buffer.put((byte) value);
                    } else {
                        buffer.putShort((short) value);
                    }
                }
            }
            buffer.flip();
            dataset.GetRasterBand(band + 1).WriteRaster_Direct(0, 0, width, height, type, buffer);
        }
        dataset.delete();
        return file;
    }

    /** A 1-band UInt16 raster of 8 x 8 pixels in WGS 84 latitude/longitude. */
    static FileDetails geographic(File file) {
        gdal.AllRegister();
        Dataset dataset = gdal.GetDriverByName("GTiff").Create(file.getAbsolutePath(), 8, 8, 1, gdalconstConstants.GDT_UInt16, new String[0]);
        dataset.SetProjection(WGS_84);
        dataset.SetGeoTransform(new double[] {75, 0.001, 0, 18, 0, -0.001});
        dataset.delete();
        return details(file);
    }

    /** MX: 4 UInt16 bands of 32 x 32 pixels at 4 m. */
    static File mx(File dir) {
        return mx(dir, gdalconstConstants.GDT_UInt16, TEXTURE);
    }

    static File mx(File dir, int type, Pixel pixel) {
        return write(new File(dir, "mx.tif"), type, 32, 32, 4, ORIGIN_X, ORIGIN_Y, 4, pixel);
    }

    /** PAN: 1 UInt16 band of 96 x 96 pixels at 1 m, 16 m inside the MX on each side. */
    static File pan(File dir, Pixel pixel) {
        return pan(dir, gdalconstConstants.GDT_UInt16, pixel);
    }

    static File pan(File dir, int type, Pixel pixel) {
        return write(new File(dir, "pan.tif"), type, 96, 96, 1, ORIGIN_X + 16, ORIGIN_Y - 16, 1, pixel);
    }

    /** The samples of every band, as unsigned 16-bit values, band by band. */
    static int[][] read(File file) {
        Dataset dataset = gdal.Open(file.getAbsolutePath(), gdalconstConstants.GA_ReadOnly);
        int width = dataset.getRasterXSize();
        int height = dataset.getRasterYSize();
        int[][] samples = new int[dataset.getRasterCount()][width * height];
        for (int band = 0; band < samples.length; band++) {
            Band rasterBand = dataset.GetRasterBand(band + 1);
            ShortBuffer shorts = rasterBand.ReadRaster_Direct(0, 0, width, height, gdalconstConstants.GDT_UInt16)
                    .order(ByteOrder.nativeOrder()).asShortBuffer();
            for (int i = 0; i < samples[band].length; i++) {
                samples[band][i] = shorts.get(i) & 0xFFFF;
            }
        }
        dataset.delete();
        return samples;
    }
}
