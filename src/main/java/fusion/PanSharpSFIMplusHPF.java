/*
 * Pan-sharpens a multispectral (MX) GeoTIFF with a panchromatic (pan) GeoTIFF on a SwingWorker
 * thread and writes a three-band GeoTIFF at the pan's resolution. doInBackground first runs
 * gdalwarp to resample the MX image onto the pan grid as a VRT, then reads that VRT and the pan
 * fully into direct buffers. The pan is copied into a smoothed twin, PanSynth: a 5x5 average, a
 * histogram match to the pan, then a second 5x5 average. The pan itself is sharpened with a 3x3
 * kernel, and eight FuseImageSegment workers add the scaled difference of the two to each MX band,
 * one row range each. These steps share the outer instance's buffers, sizes and band statistics,
 * so they must be filled in this order before the segments start, while publish and process move a
 * Swing progress bar from 0 to 100.
 */
package fusion;

import Jama.Matrix;
import Jama.SingularValueDecomposition;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.gdal.gdal.Band;
import org.gdal.gdal.Dataset;
import org.gdal.gdal.Driver;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconstConstants;

/**
 * Worker whose doInBackground holds the whole pipeline; its Boolean result is true when the run
 * reaches the end, and the Integer values it publishes are percentages for the progress bar.
 */
public class PanSharpSFIMplusHPF
        extends SwingWorker<Boolean, Integer> {

    /**
     * Descriptors for the two inputs and the result; the only one this class changes is the
     * output, whose file name it derives from the MX input name.
     */
    FileDetails inputMxGeoTiff;
    FileDetails inputPanGeoTiff;
    FileDetails outputPanSharpenGeoTiff;
    /**
     * Bar on the Swing thread; reset to 0..100 at the start and moved only through process.
     */
    JProgressBar ProgressBar;
    int RegressionBlockSize = 3;

    /**
     * Every raster sits in one direct byte buffer in native order, and the ShortBuffer and
     * FloatBuffer fields are views over that same memory. Writing through a view therefore changes
     * the byte buffer that is later handed to GDAL. The array fields hold one buffer per MX band.
     */
    ByteBuffer PanByteBuf, MxSynthVRTByteBuf[], PanSharpByteBuf[], PanSynthByteBuf, PanHPFByteBuf;
    /**
     * Set only when the raster type is GDT_UInt16 (Int16 is mapped to it); samples read through
     * them are masked with 0xFFFF so they count as unsigned.
     */
    ShortBuffer PanShortBuf, MxSynthVRTShortBuf[], PanSharpShortBuf[], PanSynthShortBuf, PanHPFShortBuf;
    /**
     * Set only when the raster type code is 4; otherwise they stay null and the short or byte path
     * is used.
     */
    FloatBuffer PanFloatBuf, MxSynthVRTFloatBuf[], PanSharpFloatBuf[], PanSynthFloatBuf, PanHPFFloatBuf;

    /**
     * Size and sample type of the resampled MX raster; because gdalwarp builds it on the pan
     * extent and pixel size, its width normally equals the pan's.
     */
    int MxSynthVRTrasterCount, MxSynthVRTrasterXSize, MxSynthVRTrasterYSize, MxSynthVRTrasterDataType;
    int PanrasterCount, PanrasterXSize, PanrasterYSize, PanrasterDataType;
    double PanRasterMeanAndStdDev[] = new double[2], PanSynthRasterMeanAndStdDev[] = new double[2], MxRasterMeanAndStdDev[][];

    /**
     * One-element arrays act as out-parameters for the GDAL band calls GetNoDataValue and
     * ComputeStatistics; index 0 is the only slot ever read.
     */
    class BandStaticstics {

        Double NoDataValue[] = new Double[1];
        double min[] = new double[1];
        double max[] = new double[1];
        double mean[] = new double[1];
        double stddev[] = new double[1];
    }

    /**
     * Pan and PanSynth statistics drive the histogram match; each MxBandStaticstics[b].stddev,
     * divided by the pan's stddev, scales the detail added to band b.
     */
    BandStaticstics PanBandStaticstics, PanSynthBandStaticstics, MxBandStaticstics[];

    /**
     * Gates every diagnostic print except the start and exit messages of each worker.
     */
    boolean debug_flag = false;

    /**
     * Stores references only. The output FileDetails is renamed in place later by doInBackground,
     * so a caller sees the final output path through the same object.
     */
    public PanSharpSFIMplusHPF(FileDetails OutputPanSharpenGeoTiffFile, FileDetails InputPanGeoTiffFile, FileDetails InputMxGeoTiffFile, JProgressBar progressBar) {
        this.inputPanGeoTiff = InputPanGeoTiffFile;
        this.inputMxGeoTiff = InputMxGeoTiffFile;
        this.outputPanSharpenGeoTiff = OutputPanSharpenGeoTiffFile;
        this.ProgressBar = progressBar;
        PanBandStaticstics = new BandStaticstics();
        PanSynthBandStaticstics = new BandStaticstics();
    }

    @Override
    public Boolean doInBackground() throws Exception {
        System.out.println("Running PanSharpHPF Thread");

        long stTime = System.currentTimeMillis();

        // Swing components may only be touched on the event thread, hence invokeLater from this
        // background thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                PanSharpSFIMplusHPF.this.ProgressBar.setMinimum(0);
                PanSharpSFIMplusHPF.this.ProgressBar.setMaximum(100);
                PanSharpSFIMplusHPF.this.ProgressBar.setValue(0);
            }
        });

        if (debug_flag) {
            System.out.println("Input Mx GeoTiff Filename = " + inputMxGeoTiff.getAbsoluteFileName());
        }
        if (debug_flag) {
            System.out.println("Input Pan GeoTiff Filename = " + inputPanGeoTiff.getAbsoluteFileName());
        }

        // Text from the last dot of the MX file name, dot included; a name without a dot makes
        // lastIndexOf return -1 and substring throw.
        String fileExtension = inputMxGeoTiff.getFileName().substring(inputMxGeoTiff.getFileName().lastIndexOf("."));
        if (debug_flag) {
            System.out.println("File Extension = " + fileExtension);
        }

        // String.replace swaps every occurrence of that extension text in the absolute path; for
        // scene.tif this yields scene-PS-SFIM-HPF.tif in the same folder.
        outputPanSharpenGeoTiff.setFileName(new String(inputMxGeoTiff.getAbsoluteFileName().replace(fileExtension, "-PS-SFIM-HPF.tif")));
        if (debug_flag) {
            System.out.println("Output PanSharp GeoTiff Filename = " + outputPanSharpenGeoTiff.getAbsoluteFileName());
        }

        try {
            if ((outputPanSharpenGeoTiff.getFileObject() != null)) {
                if (debug_flag) {
                    System.out.println(" Existing Output PanSharp File = " + outputPanSharpenGeoTiff.getFileObject().getAbsolutePath() + "\tFile existing Status = " + outputPanSharpenGeoTiff.getFileObject().exists());
                }
                // An older result is removed first so the GTiff driver creates a new file; any
                // failure is printed and the run carries on.
                Files.deleteIfExists(outputPanSharpenGeoTiff.getFileObject().toPath());
                if (outputPanSharpenGeoTiff.getFileObject().exists()) {
                    outputPanSharpenGeoTiff.getFileObject().delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The resampled MX goes into a VRT beside the MX input, named by replacing the extension
        // with .VRT; it is deleted at the end, and deleteOnExit also removes it when the JVM
        // exits.
        String MxSynthVRTfilename = new String(inputMxGeoTiff.getAbsoluteFileName().replace(fileExtension, ".VRT"));
        File MxSynthVRTfileobject = new File(MxSynthVRTfilename);

        try {
            if ((MxSynthVRTfileobject.exists())) {
                if (debug_flag) {
                    System.out.println(" Existing MX VRT File = " + MxSynthVRTfileobject.getAbsolutePath() + "\tFile existing Status = " + MxSynthVRTfileobject.exists());
                }
                Files.deleteIfExists(MxSynthVRTfileobject.toPath());
                if (MxSynthVRTfileobject.exists()) {
                    MxSynthVRTfileobject.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        MxSynthVRTfileobject.deleteOnExit();

        // Register the format(s)
        gdal.AllRegister();

        // Opened here only to read the pan geotransform and size for the gdalwarp arguments, then
        // closed; it is reopened once the VRT exists.
        Dataset panDataset = gdal.Open(inputPanGeoTiff.getAbsoluteFileName(), gdalconstConstants.GA_ReadOnly);
        Driver panDriver = panDataset.GetDriver();
        if (debug_flag) {
            System.out.println("Driver: " + panDriver.getShortName() + "/" + panDriver.getLongName());
        }

        double panGeoTransform[] = panDataset.GetGeoTransform();
        if (debug_flag) {
            System.out.println("Pixel Size = " + panGeoTransform[1] + " , " + panGeoTransform[5]);
        }
        if (debug_flag) {
            System.out.println("Origin = " + panGeoTransform[0] + " , " + panGeoTransform[3]);
        }

        // The pan's lower-right corner; with its origin it gives the -te extent below.
        double panLrX = panGeoTransform[0] + panDataset.getRasterXSize() * panGeoTransform[1];
        // With origin (500000, 4200000), pixel sizes 0.5 and -0.5, and 2000 x 1000 pixels, panLrX
        // is 501000 and panLrY is 4199500, lower than the origin because geotransform[5] is
        // negative here.
        double panLrY = panGeoTransform[3] + panDataset.getRasterYSize() * panGeoTransform[5];
        panDataset.delete();

        //====Resampling MX to PAN resolution as a VRT layer via gdalwarp
        ArrayList<String> ArgumentsList = new ArrayList<String>();

        ArgumentsList.clear();
        // The command runs through cmd.exe /C, so this step needs a Windows shell that can resolve
        // gdalwarp.exe.
        ArgumentsList.add("cmd.exe");
        ArgumentsList.add("/C");
        ArgumentsList.add("gdalwarp.exe");
        ArgumentsList.add("-of");
        ArgumentsList.add("VRT");
        // The pan's x pixel size is passed for both axes; over the pan extent this gives the pan's
        // column count, and its row count as well when the pan pixels are square.
        ArgumentsList.add("-tr");
        ArgumentsList.add(Double.toString(panGeoTransform[1]));
        ArgumentsList.add(Double.toString(panGeoTransform[1]));
        // -te takes the pan extent, so the VRT has the pan origin and size.
        ArgumentsList.add("-te");
        // gdalwarp takes -te as xmin ymin xmax ymax, so the order is origin x, lower-right y,
        // lower-right x, origin y: 500000 4199500 501000 4200000 for the example above.
        ArgumentsList.add(Double.toString(panGeoTransform[0]));
        ArgumentsList.add(Double.toString(panLrY));
        ArgumentsList.add(Double.toString(panLrX));
        ArgumentsList.add(Double.toString(panGeoTransform[3]));
        ArgumentsList.add("-r");
        // Cubic resampling interpolates the coarser MX samples onto the finer pan grid.
        ArgumentsList.add("cubic");
        ArgumentsList.add(inputMxGeoTiff.getAbsoluteFileName());
        ArgumentsList.add(MxSynthVRTfilename);
        // RunModule runs the assembled argument list on its own worker; it is started here and
        // waited on just below.
        SwingWorker MxSynthVRT = new RunModule(ArgumentsList);
        MxSynthVRT.execute();

        // Spins without sleeping until the gdalwarp worker is done, because the VRT must exist
        // before it is opened.
        while (!MxSynthVRT.isDone()) {
        }
        if (debug_flag) {
            System.out.println("MX VRT Creation Over");
        }
        // 5% once the resampled MX is ready.
        publish(5);

        // Register the format(s)
        gdal.AllRegister();

        // Creating datasets of required files
        Dataset MxSynthVRTDataset = gdal.Open(MxSynthVRTfilename, gdalconstConstants.GA_ReadOnly);
        Driver MxSynthVRTDriver = MxSynthVRTDataset.GetDriver();
        if (debug_flag) {
            System.out.println("Driver:" + MxSynthVRTDriver.getShortName() + "/" + MxSynthVRTDriver.getLongName());
        }

        // The VRT keeps the MX band count but has the pan-grid width and height.
        MxSynthVRTrasterCount = MxSynthVRTDataset.getRasterCount();
        MxSynthVRTrasterXSize = MxSynthVRTDataset.getRasterXSize();
        MxSynthVRTrasterYSize = MxSynthVRTDataset.getRasterYSize();
        MxSynthVRTrasterDataType = MxSynthVRTDataset.GetRasterBand(1).GetRasterDataType();
        if (MxSynthVRTrasterDataType == gdalconstConstants.GDT_Int16) MxSynthVRTrasterDataType = gdalconstConstants.GDT_UInt16; // Int16 samples are read as UInt16
        MxRasterMeanAndStdDev = new double[MxSynthVRTrasterCount][2];
        MxBandStaticstics = new BandStaticstics[MxSynthVRTrasterCount];

        Band MxSynthVRTBand[] = new Band[MxSynthVRTrasterCount];
        for (int bandNo = 0; bandNo < MxSynthVRTrasterCount; bandNo++) {
            MxSynthVRTBand[bandNo] = MxSynthVRTDataset.GetRasterBand(bandNo + 1);
            // With nodata set to 0, ComputeStatistics leaves zero-valued pixels out of min, max,
            // mean and stddev.
            MxSynthVRTBand[bandNo].SetNoDataValue(0);
            MxBandStaticstics[bandNo] = new BandStaticstics();
        }

        if (debug_flag) {
            System.out.println("MxSynthVRTDataset details for : " + MxSynthVRTfilename);
        }
        for (int bandNo = 0; bandNo < MxSynthVRTrasterCount; bandNo++) {
            MxSynthVRTBand[bandNo].GetNoDataValue(MxBandStaticstics[bandNo].NoDataValue);
            // approx_ok is false, so the statistics come from every pixel rather than an overview
            // or a sample; only stddev is used later, in the fusion gain.
            MxSynthVRTBand[bandNo].ComputeStatistics(false, MxBandStaticstics[bandNo].min, MxBandStaticstics[bandNo].max, MxBandStaticstics[bandNo].mean, MxBandStaticstics[bandNo].stddev);
            if (debug_flag) {
                System.out.println(new StringBuilder().append("MxSynthVRTDataset Dataset Details : BAND[").append(bandNo + 1).append("] -> ").append(" WIDTH=").append(MxSynthVRTrasterXSize).append(" HEIGHT=").append(MxSynthVRTrasterYSize).append(" DataType = ").append(gdal.GetDataTypeName(MxSynthVRTrasterDataType)).append(" NoDataValue = ").append(MxBandStaticstics[bandNo].NoDataValue[0]).append(" Min = ").append(MxBandStaticstics[bandNo].min[0]).append(" Max = ").append(MxBandStaticstics[bandNo].max[0]).append(" Mean = ").append(MxBandStaticstics[bandNo].mean[0]).append(" StdDev = ").append(MxBandStaticstics[bandNo].stddev[0]).toString());
            }
        }

        // From here on only the first three MX bands are read, fused and written, matching the
        // three-band RGB output; the statistics above were still computed for every band.
        MxSynthVRTrasterCount = 3;

        // Register the format(s)
        gdal.AllRegister();

        // Creating datasets of required files
        panDataset = gdal.Open(inputPanGeoTiff.getAbsoluteFileName(), gdalconstConstants.GA_ReadOnly);
        panDriver = panDataset.GetDriver();
        if (debug_flag) {
            System.out.println("Driver: " + panDriver.getShortName() + "/" + panDriver.getLongName());
        }

        PanrasterCount = panDataset.getRasterCount();
        PanrasterXSize = panDataset.getRasterXSize();
        PanrasterYSize = panDataset.getRasterYSize();
        PanrasterDataType = panDataset.GetRasterBand(1).GetRasterDataType();
        if (PanrasterDataType == gdalconstConstants.GDT_Int16) PanrasterDataType = gdalconstConstants.GDT_UInt16; // Int16 samples are read as UInt16

        Band PanBand = panDataset.GetRasterBand(1);
        // Zero is made nodata so the pan mean and stddev, used by the histogram match and the
        // fusion gain, ignore zero pixels.
        PanBand.SetNoDataValue(0);
        if (debug_flag) {
            System.out.println("panDataset details for : " + inputPanGeoTiff.getAbsoluteFileName());
        }
        PanBand.GetNoDataValue(PanBandStaticstics.NoDataValue);
        PanBand.ComputeStatistics(false, PanBandStaticstics.min, PanBandStaticstics.max, PanBandStaticstics.mean, PanBandStaticstics.stddev);
        if (debug_flag) {
            System.out.println("Pan Dataset Details -> WIDTH=" + PanrasterXSize + " HEIGHT=" + PanrasterYSize + " DataType = " + gdal.GetDataTypeName(PanrasterDataType) + " NoDataValue = " + PanBandStaticstics.NoDataValue[0] + " Min = " + PanBandStaticstics.min[0] + " Max = " + PanBandStaticstics.max[0] + " Mean = " + PanBandStaticstics.mean[0] + " StdDev = " + PanBandStaticstics.stddev[0]);
        }

        int MegaBytes = (1024 * 1024);
        if (debug_flag) {
            System.out.println("Maximum available Memory in JVM(MB) = " + Runtime.getRuntime().maxMemory() / MegaBytes);
        }
        if (debug_flag) {
            System.out.println("Total Memory(MB) = " + Runtime.getRuntime().totalMemory() / MegaBytes);
        }
        if (debug_flag) {
            System.out.println("Free Memory(MB) = " + Runtime.getRuntime().freeMemory() / MegaBytes);
        }
        if (debug_flag) {
            System.out.println("Used Memory(MB) = " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / MegaBytes);
        }

        //=========This code is for Raster Mode Processing
        if (debug_flag) {
            System.out.println("Proceeding in Raster Mode of Block SVR");
        }

        // Capacity is width x height x type code; for GDT_Byte (1) and GDT_UInt16 (2) that code
        // equals the sample size in bytes, and code 4 pairs with 4-byte float views. The product
        // must fit in an int. Native order lets the typed views read samples as GDAL wrote them.
        PanByteBuf = ByteBuffer.allocateDirect(PanrasterXSize * PanrasterYSize * (PanrasterDataType));
        PanByteBuf.order(ByteOrder.nativeOrder());

        // Starts as a second copy of the pan and becomes PanSynth, the smoothed and
        // histogram-matched version; PanHPF later receives pan minus PanSynth.
        PanSynthByteBuf = ByteBuffer.allocateDirect(PanrasterXSize * PanrasterYSize * (PanrasterDataType));
        PanSynthByteBuf.order(ByteOrder.nativeOrder());

        PanHPFByteBuf = ByteBuffer.allocateDirect(PanrasterXSize * PanrasterYSize * (PanrasterDataType));
        PanHPFByteBuf.order(ByteOrder.nativeOrder());

        if (debug_flag) {
            System.out.println("PanByteBuf capcity = " + PanByteBuf.capacity() + "\tByte Order = " + PanByteBuf.order().toString());
        }

        MxSynthVRTByteBuf = new ByteBuffer[MxSynthVRTrasterCount];
        PanSharpByteBuf = new ByteBuffer[MxSynthVRTrasterCount];
        for (int bandNo = 0; bandNo < MxSynthVRTrasterCount; bandNo++) {
            // MX buffers use the VRT size and type, while the sharpened outputs below use the pan
            // size and type, since the result is written in the pan's type.
            MxSynthVRTByteBuf[bandNo] = ByteBuffer.allocateDirect(MxSynthVRTrasterXSize * MxSynthVRTrasterYSize * (MxSynthVRTrasterDataType));
            MxSynthVRTByteBuf[bandNo].order(ByteOrder.nativeOrder());
            if (debug_flag) {
                System.out.println("MxSynthVRTByteBuf capcity = " + MxSynthVRTByteBuf[bandNo].capacity() + "\tByte Order = " + MxSynthVRTByteBuf[bandNo].order().toString());
            }
        }

        for (int bandNo = 0; bandNo < MxSynthVRTrasterCount; bandNo++) {
            PanSharpByteBuf[bandNo] = ByteBuffer.allocateDirect(PanrasterXSize * PanrasterYSize * (PanrasterDataType));
            PanSharpByteBuf[bandNo].order(ByteOrder.nativeOrder());
            if (debug_flag) {
                System.out.println("PanSharpByteBuf capcity = " + PanSharpByteBuf[bandNo].capacity() + "\tByte Order = " + PanSharpByteBuf[bandNo].order().toString());
            }
        }

        MxSynthVRTShortBuf = new ShortBuffer[MxSynthVRTrasterCount];
        PanSharpShortBuf = new ShortBuffer[MxSynthVRTrasterCount];
        PanShortBuf = null;
        PanSynthShortBuf = null;
        PanHPFShortBuf = null;

        MxSynthVRTFloatBuf = new FloatBuffer[MxSynthVRTrasterCount];
        PanSharpFloatBuf = new FloatBuffer[MxSynthVRTrasterCount];
        PanFloatBuf = null;
        PanSynthShortBuf = null;
        PanHPFShortBuf = null;

        // 10% once buffers exist; each MX band read then adds 5, reaching 25 after three bands.
        publish(10);

        //Reading required datasets         
        for (int bandNo = 0; bandNo < MxSynthVRTrasterCount; bandNo++) {
            MxSynthVRTByteBuf[bandNo].clear();
            // ReadRaster_Direct returns a buffer holding the whole band; put copies it in, and
            // flip sets the limit to the copied size and the position to 0, so views made later
            // cover exactly the raster.
            MxSynthVRTByteBuf[bandNo].put(MxSynthVRTBand[bandNo].ReadRaster_Direct(0, 0, MxSynthVRTrasterXSize, MxSynthVRTrasterYSize, MxSynthVRTrasterDataType));
            MxSynthVRTByteBuf[bandNo].flip();
            publish(10 + 5 * (bandNo + 1));
        }

        PanByteBuf.clear();
        PanSynthByteBuf.clear();
        // The pan is read twice into separate buffers: one stays the detail source and is
        // sharpened, the other becomes PanSynth.
        PanByteBuf.put(PanBand.ReadRaster_Direct(0, 0, PanrasterXSize, PanrasterYSize, PanrasterDataType));
        PanSynthByteBuf.put(PanBand.ReadRaster_Direct(0, 0, PanrasterXSize, PanrasterYSize, PanrasterDataType));
        PanByteBuf.flip();
        PanSynthByteBuf.flip();

        publish(30);

        //Linking required File Contents with its Byte Buffer
        for (int bNo = 0; bNo < MxSynthVRTrasterCount; bNo++) {
            // asFloatBuffer and asShortBuffer start at the byte buffer's position, which is 0
            // after flip; for GDT_Byte no view is made and the byte buffer itself is read.
            if (MxSynthVRTrasterDataType == 4) {
                MxSynthVRTFloatBuf[bNo] = MxSynthVRTByteBuf[bNo].asFloatBuffer();
            } else if (MxSynthVRTrasterDataType == gdalconstConstants.GDT_UInt16) {
                MxSynthVRTShortBuf[bNo] = MxSynthVRTByteBuf[bNo].asShortBuffer();
            } else if (MxSynthVRTrasterDataType == gdalconstConstants.GDT_Byte) {
            }
        }

        for (int bNo = 0; bNo < MxSynthVRTrasterCount; bNo++) {
            if (PanrasterDataType == 4) {
                PanSharpFloatBuf[bNo] = PanSharpByteBuf[bNo].asFloatBuffer();
            } else if (PanrasterDataType == gdalconstConstants.GDT_UInt16) {
                PanSharpShortBuf[bNo] = PanSharpByteBuf[bNo].asShortBuffer();
            } else if (MxSynthVRTrasterDataType == gdalconstConstants.GDT_Byte) {
            }
        }

        if (PanrasterDataType == 4) {
            PanFloatBuf = PanByteBuf.asFloatBuffer();
        } else if (PanrasterDataType == gdalconstConstants.GDT_UInt16) {
            PanShortBuf = PanByteBuf.asShortBuffer();
        } else if (PanrasterDataType == gdalconstConstants.GDT_Byte) {
        }

        // PanSynth and PanHPF lie on the pan grid, so their views follow the pan type.
        if (PanrasterDataType == 4) {
            PanSynthFloatBuf = PanSynthByteBuf.asFloatBuffer();
        } else if (PanrasterDataType == gdalconstConstants.GDT_UInt16) {
            PanSynthShortBuf = PanSynthByteBuf.asShortBuffer();
        } else if (PanrasterDataType == gdalconstConstants.GDT_Byte) {
        }

        if (PanrasterDataType == 4) {
            PanHPFFloatBuf = PanHPFByteBuf.asFloatBuffer();
        } else if (PanrasterDataType == gdalconstConstants.GDT_UInt16) {
            PanHPFShortBuf = PanHPFByteBuf.asShortBuffer();
        } else if (PanrasterDataType == gdalconstConstants.GDT_Byte) {
        }

        //=====================Generating PanSynth using 1st Filtering 
        ///Applying First FILTERING
        double Flat5x5LPFKernelMatrix[][] = {
            {1, 1, 1, 1, 1},
            {1, 1, 1, 1, 1},
            {1, 1, 1, 1, 1},
            {1, 1, 1, 1, 1},
            {1, 1, 1, 1, 1}
        };

        if (PanrasterDataType == 4) {
            // First smoothing: the flat 5x5 kernel sums to 25, so each PanSynth pixel becomes the
            // mean of its 5x5 neighbourhood, written in place.
            ApplyFilter2SingleBand(Flat5x5LPFKernelMatrix, PanSynthFloatBuf, PanrasterXSize, PanrasterYSize, true);
        } else if (PanrasterDataType == gdalconstConstants.GDT_UInt16) {
            ApplyFilter2SingleBand(Flat5x5LPFKernelMatrix, PanSynthShortBuf, PanrasterXSize, PanrasterYSize, true);
        } else if (PanrasterDataType == gdalconstConstants.GDT_Byte) {
            ApplyFilter2SingleBand(Flat5x5LPFKernelMatrix, PanSynthByteBuf, PanrasterXSize, PanrasterYSize, true);
        }

        // A fresh view resets position and limit after the filter's relative reads; the samples
        // are the same because every view shares the byte buffer.
        if (PanrasterDataType == 4) {
            PanSynthFloatBuf = PanSynthByteBuf.asFloatBuffer();
        } else if (PanrasterDataType == gdalconstConstants.GDT_UInt16) {
            PanSynthShortBuf = PanSynthByteBuf.asShortBuffer();
        } else if (PanrasterDataType == gdalconstConstants.GDT_Byte) {
        }

        //Creating a PanSynth Dataset for reading purpose
        Driver PanSynthDriver = gdal.GetDriverByName("GTiff");
        String[] PanSynthparams = {"PHOTOMETRIC=MINISBLACK", "PROFILE=GeoTIFF"};
        Dataset PanSynthDataset = PanSynthDriver.Create(new String(outputPanSharpenGeoTiff.getFileObject().getParent() + File.separator + "PANSynth1stLPF.tif"), PanrasterXSize, PanrasterYSize, PanrasterCount, PanrasterDataType, PanSynthparams);
        PanSynthDataset.SetProjection(panDataset.GetProjectionRef());
        PanSynthDataset.SetGeoTransform(panDataset.GetGeoTransform());

        // asReadOnlyBuffer hands GDAL a duplicate with its own position and limit, so the write
        // cannot move those of PanSynthByteBuf.
        PanSynthDataset.GetRasterBand(1).WriteRaster_Direct(0, 0, PanrasterXSize, PanrasterYSize, PanrasterDataType, PanSynthByteBuf.asReadOnlyBuffer());
        PanSynthDataset.FlushCache();

        Band PanSynthBand = PanSynthDataset.GetRasterBand(1);
        PanSynthBand.SetNoDataValue(0);
        if (debug_flag) {
            System.out.println("PanSynthDataset details for : " + PanSynthDataset.GetFileList());
        }
        PanSynthBand.GetNoDataValue(PanSynthBandStaticstics.NoDataValue);
        // These statistics are the source side of ApplyHistogramMatch.
        PanSynthBand.ComputeStatistics(false, PanSynthBandStaticstics.min, PanSynthBandStaticstics.max, PanSynthBandStaticstics.mean, PanSynthBandStaticstics.stddev);
        if (debug_flag) {
            System.out.println("PanSynth Dataset Details -> WIDTH=" + PanrasterXSize + " HEIGHT=" + PanrasterYSize + " DataType = " + gdal.GetDataTypeName(PanrasterDataType) + " NoDataValue = " + PanSynthBandStaticstics.NoDataValue[0] + " Min = " + PanSynthBandStaticstics.min[0] + " Max = " + PanSynthBandStaticstics.max[0] + " Mean = " + PanSynthBandStaticstics.mean[0] + " StdDev = " + PanSynthBandStaticstics.stddev[0]);
        }

        //Delete Intermediate File
        try {
            // The name is taken before delete(), which closes the dataset; the file can only be
            // removed after that close.
            String PanSynthDatasetFilename = PanSynthDataset.GetFileList().get(0).toString();
            if (debug_flag) {
                System.out.println("PanSynthDataset Filename = " + PanSynthDatasetFilename);
            }
            PanSynthDataset.delete();
            if (debug_flag) {
                System.out.println(" Existing MX VRT File = " + PanSynthDatasetFilename + "\tFile existing Status = " + (new File(PanSynthDatasetFilename)).exists());
            }
            Files.deleteIfExists((new File(PanSynthDatasetFilename)).toPath());

            // ComputeStatistics can leave a .aux.xml sidecar holding the statistics, so it is
            // removed together with the image.
            String PanSynthDatasetXMLFilename = new String(PanSynthDatasetFilename + ".aux.xml");
            if ((new File(PanSynthDatasetXMLFilename)).exists()) {
                Files.deleteIfExists(Paths.get(PanSynthDatasetXMLFilename));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //==========================================
        //Executing Histogram Match on Synth PAN
        ApplyHistogramMatch();

        if (PanrasterDataType == 4) {
            PanSynthFloatBuf = PanSynthByteBuf.asFloatBuffer();
        } else if (PanrasterDataType == gdalconstConstants.GDT_UInt16) {
            PanSynthShortBuf = PanSynthByteBuf.asShortBuffer();
        } else if (PanrasterDataType == gdalconstConstants.GDT_Byte) {
        }

        //=====================Generating HPF Layer using Kernel Filtering
        //1. Applying Sharpening Filter on Input PAN
        double Convolution3x3SharpKernelMatrix[][] = {
            {-1, -1, -1},
            {-1, 20, -1},
            {-1, -1, -1}
        };

        // Sharpens the original pan in place; this buffer becomes the first term of the detail
        // layer.
        if (PanrasterDataType == 4) {
            ApplyFilter2SingleBand(Convolution3x3SharpKernelMatrix, PanFloatBuf, PanrasterXSize, PanrasterYSize, true);
        } else if (PanrasterDataType == gdalconstConstants.GDT_UInt16) {
            ApplyFilter2SingleBand(Convolution3x3SharpKernelMatrix, PanShortBuf, PanrasterXSize, PanrasterYSize, true);
        } else if (PanrasterDataType == gdalconstConstants.GDT_Byte) {
            ApplyFilter2SingleBand(Convolution3x3SharpKernelMatrix, PanByteBuf, PanrasterXSize, PanrasterYSize, true);
        }

        // Views are rebuilt, as after the first filter, so their position and limit are back at
        // the full raster.
        if (PanrasterDataType == 4) {
            PanFloatBuf = PanByteBuf.asFloatBuffer();
        } else if (PanrasterDataType == gdalconstConstants.GDT_UInt16) {
            PanShortBuf = PanByteBuf.asShortBuffer();
        } else if (PanrasterDataType == gdalconstConstants.GDT_Byte) {
        }

        //2. Applying LPF on PanSynhth
        if (PanrasterDataType == 4) {
            // A second 5x5 average over the already matched PanSynth, so the detail layer compares
            // a sharpened pan with a twice-smoothed one.
            ApplyFilter2SingleBand(Flat5x5LPFKernelMatrix, PanSynthFloatBuf, PanrasterXSize, PanrasterYSize, true);
        } else if (PanrasterDataType == gdalconstConstants.GDT_UInt16) {
            ApplyFilter2SingleBand(Flat5x5LPFKernelMatrix, PanSynthShortBuf, PanrasterXSize, PanrasterYSize, true);
        } else if (PanrasterDataType == gdalconstConstants.GDT_Byte) {
            ApplyFilter2SingleBand(Flat5x5LPFKernelMatrix, PanSynthByteBuf, PanrasterXSize, PanrasterYSize, true);
        }

        if (PanrasterDataType == 4) {
            PanSynthFloatBuf = PanSynthByteBuf.asFloatBuffer();
        } else if (PanrasterDataType == gdalconstConstants.GDT_UInt16) {
            PanSynthShortBuf = PanSynthByteBuf.asShortBuffer();
        } else if (PanrasterDataType == gdalconstConstants.GDT_Byte) {
        }

        //3. Perform HPF Image from Panchromatic image using Sharpen Sytheiszed PAN (output of step1 - output of step2)
        int totalSegments = 8;
        boolean threadComletedFlag = false;
        int startRow = 0, endRow = PanrasterYSize;
        SwingWorker<Boolean, Integer> fuseImageSegment[] = new FuseImageSegment[totalSegments];
        for (int segNo = 0; segNo < totalSegments; segNo++) {
            startRow = (PanrasterYSize * segNo) / totalSegments;
            endRow = (PanrasterYSize * (segNo + 1)) / totalSegments;
            if (segNo == (totalSegments - 1)) {
                endRow = PanrasterYSize;
            }
            // Only segment 0 reports progress, so the bar follows one segment's rows instead of
            // eight interleaved streams.
            if (segNo == 0) {
                fuseImageSegment[segNo] = new FuseImageSegment(startRow, endRow, true);
                fuseImageSegment[segNo].execute();
            } else {
                fuseImageSegment[segNo] = new FuseImageSegment(startRow, endRow, false);
                fuseImageSegment[segNo].execute();
            }
        }
        // Checks completion once per 20-second sleep, so this stage lasts at least 20 seconds. The
        // segments run at the same time but write disjoint rows of the shared buffers through
        // absolute indices, so none moves a buffer position the others rely on.
        do {
            threadComletedFlag = fuseImageSegment[0].isDone();
            for (int segNo = 1; segNo < totalSegments; segNo++) {
                threadComletedFlag = threadComletedFlag && fuseImageSegment[segNo].isDone();
            }
            try {
                Thread.sleep(20000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (!threadComletedFlag);
        // get() throws for a segment that failed, so unfused rows are never written out as a result.
        for (int segNo = 0; segNo < totalSegments; segNo++) fuseImageSegment[segNo].get();

        if (PanrasterDataType == 4) {
            for (int bandNo = 0; bandNo < MxSynthVRTrasterCount; bandNo++) {
                PanSharpFloatBuf[bandNo].flip();
            }
        } else if (PanrasterDataType == gdalconstConstants.GDT_UInt16) {
            for (int bandNo = 0; bandNo < MxSynthVRTrasterCount; bandNo++) {
                PanSharpShortBuf[bandNo].flip();
            }
        } else if (PanrasterDataType == gdalconstConstants.GDT_Byte) {
            for (int bandNo = 0; bandNo < MxSynthVRTrasterCount; bandNo++) {
                PanSharpByteBuf[bandNo].flip();
            }
        }

        // 70% when fusion ends; segment 0 publishes at most 69 on its own.
        publish(70);
        Driver targetDriver = gdal.GetDriverByName("GTiff");
        // The result has the pan's width, height and sample type, with three bands stored
        // pixel-interleaved as RGB.
        String[] params = {"PHOTOMETRIC=RGB", "INTERLEAVE=PIXEL", "PROFILE=GeoTIFF"};
        Dataset targetDataset = targetDriver.Create(outputPanSharpenGeoTiff.getAbsoluteFileName(), PanrasterXSize, PanrasterYSize, MxSynthVRTrasterCount, PanrasterDataType, params);
        //Generate targetDataset projectionReference set using Input Pan layer        
        targetDataset.SetProjection(panDataset.GetProjectionRef());
        targetDataset.SetGeoTransform(panDataset.GetGeoTransform());

        for (int bandNo = 0; bandNo < MxSynthVRTrasterCount; bandNo++) {
            // Each band is written from the byte buffer that sits under the typed views; progress
            // steps to 80, 90 and 100.
            targetDataset.GetRasterBand(bandNo + 1).WriteRaster_Direct(0, 0, PanrasterXSize, PanrasterYSize, PanrasterDataType, PanSharpByteBuf[bandNo].asReadOnlyBuffer());
            targetDataset.FlushCache();
            panDataset.FlushCache();
            publish(70 + (bandNo + 1) * 10);
        }

        publish(100);

        // delete() closes the GDAL dataset, which completes writing the GeoTIFF.
        targetDataset.delete();

        MxSynthVRTDataset.delete();

        panDataset.delete();

        try {
            // Removes a .aux.xml sidecar beside the pan input, where statistics computed on the
            // pan band can be stored.
            String PanDatasetXMLFilename = new String(inputPanGeoTiff.getAbsoluteFileName() + ".aux.xml");
            if ((new File(PanDatasetXMLFilename)).exists()) {
                Files.deleteIfExists(Paths.get(PanDatasetXMLFilename));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The VRT is removed here as well; deleteOnExit covers runs that stop before reaching this
        // point.
        try {
            if ((MxSynthVRTfileobject.exists())) {
                if (debug_flag) {
                    System.out.println(" Existing MX VRT File = " + MxSynthVRTfileobject.getAbsolutePath() + "\tFile existing Status = " + MxSynthVRTfileobject.exists());
                }
                Files.deleteIfExists(MxSynthVRTfileobject.toPath());
                if (MxSynthVRTfileobject.exists()) {
                    MxSynthVRTfileobject.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        long stopTime = System.currentTimeMillis();
        if (debug_flag) {
            System.out.println("Total Time Taken for PanSharp = " + (stopTime - stTime) / 1000 + "\t seconds");
        }

        System.out.println("Exiting PanSharpHPF Thread .....");
        return true;
    }

    public void SetAllFileObjectsToNULL() {
    }

    /**
     * Convolves one band in place with a square odd-sized kernel. A window of kernel-size source
     * rows slides down the image, so each original row is copied out before its filtered values
     * overwrite it. Rows past the top and bottom repeat the first and last rows. The sum is
     * clamped at 0 and then divided by the kernel sum when NormalizeFlag is set and that sum is at
     * least 1. Always returns true.
     */
    public boolean ApplyFilter2SingleBand(double FilterKernelMatrix[][], FloatBuffer InputBuf, int InputRasterXSize, int InputRasterYSize, boolean NormalizeFlag) {
        int FilterKernelSize = FilterKernelMatrix.length;
        double FilterNormalizationConstant = 0;

        for (int i = 0; i < FilterKernelMatrix.length; i++) {
            for (int j = 0; j < FilterKernelMatrix[0].length; j++) {
                FilterNormalizationConstant += FilterKernelMatrix[i][j];
            }
        }
        // A kernel summing below 1, such as a zero-sum one, is left unscaled rather than divided
        // by zero or by a fraction.
        if (FilterNormalizationConstant < 1) {
            FilterNormalizationConstant = 1;
        }
        if (NormalizeFlag == false) {
            FilterNormalizationConstant = 1;
        }

        if (debug_flag) {
            System.out.println("Filter Kernel Size = " + FilterKernelSize);
        }
        if (debug_flag) {
            System.out.println("Filter Normalization Constatnt = " + FilterNormalizationConstant);
        }

        // Window row K/2 is the row being written; the rows above and below it hold its neighbours
        // in source order.
        float InputImageDataArray[][] = new float[FilterKernelSize][InputRasterXSize];

        // Each pass rewinds to 0 and reads row 0 again, so for a 5x5 kernel window rows 0, 1 and 2
        // all hold image row 0, which pads the top edge by repetition.
        for (int scanNo = 0; scanNo < ((FilterKernelSize - 1) / 2) + 1; scanNo++) {
            InputBuf.position(0);
            InputBuf.get(InputImageDataArray[scanNo], 0, InputRasterXSize);
        }

        // Fills the remaining slots except the last with image rows 1 onward; for size 5 that is
        // window row 3 = image row 1, and for size 3 this loop does not run.
        for (int scanNo = (FilterKernelSize - 1) / 2 + 1; scanNo < FilterKernelSize - 1; scanNo++) {
            InputBuf.get(InputImageDataArray[scanNo], 0, InputRasterXSize);
        }

        for (int rowNo = 0; rowNo < InputRasterYSize; rowNo++) {
            int startPixelIndex = rowNo * InputRasterXSize;
            int endPixelIndex = startPixelIndex + InputRasterXSize;

            // Reads the row K/2 below the current one into the last slot, so row 0 of a 5x5 pass
            // sees image rows 0, 0, 0, 1, 2. For the last K/2 rows nothing is left to read, and
            // the slot keeps the copy left by the shift, repeating the bottom row.
            if (rowNo < (InputRasterYSize - ((FilterKernelSize - 1) / 2))) {
                InputBuf.get(InputImageDataArray[FilterKernelSize - 1], 0, InputRasterXSize);
            }

            for (int colNo = startPixelIndex, pixelNo = 0; colNo < endPixelIndex; colNo++, pixelNo++) {

                double FilteredPixel = 0;

                for (int i = -(FilterKernelSize / 2); i <= (FilterKernelSize / 2); i++) {
                    for (int j = -(FilterKernelSize / 2); j <= (FilterKernelSize / 2); j++) {
                        // A tap left of column 0 takes the window row's value at the current
                        // column; a tap past the right edge takes the last column.
                        if ((pixelNo + j) < 0) {
                            FilteredPixel += (InputImageDataArray[i + FilterKernelSize / 2][pixelNo] * FilterKernelMatrix[i + FilterKernelSize / 2][j + FilterKernelSize / 2]);
                        } else if ((pixelNo + j) >= InputRasterXSize) {
                            FilteredPixel += (InputImageDataArray[i + FilterKernelSize / 2][InputRasterXSize - 1] * FilterKernelMatrix[i + FilterKernelSize / 2][j + FilterKernelSize / 2]);
                        } else {
                            FilteredPixel += (InputImageDataArray[i + FilterKernelSize / 2][pixelNo + j] * FilterKernelMatrix[i + FilterKernelSize / 2][j + FilterKernelSize / 2]);
                        }
                    }
                }

                // Negative sums, which the sharpen kernel can produce, become 0 before scaling.
                if (FilteredPixel < 0) {
                    FilteredPixel = 0;
                }
                FilteredPixel /= FilterNormalizationConstant;

                // The absolute put leaves the buffer position where the relative reads expect it;
                // every source row still needed is already in the window.
                InputBuf.put(colNo, (float) FilteredPixel);
            }

            // Moves the window up one row; the last slot is then refilled by the next read or,
            // near the bottom, kept as a repeat.
            for (int scanNo = 0; scanNo < FilterKernelSize - 1; scanNo++) {
                System.arraycopy(InputImageDataArray[scanNo + 1], 0, InputImageDataArray[scanNo], 0, InputRasterXSize);
            }
        }

        return true;
    }

    /**
     * The same sliding-window filter for 16-bit samples. Each sample is masked with 0xFFFF so that
     * 32768..65535 count as unsigned. The result is cast back to short, which stores those values
     * in the same 16 bits; 40000 is stored as -25536 and reads back as 40000.
     */
    public boolean ApplyFilter2SingleBand(double FilterKernelMatrix[][], ShortBuffer InputBuf, int InputRasterXSize, int InputRasterYSize, boolean NormalizeFlag) {
        int FilterKernelSize = FilterKernelMatrix.length;
        double FilterNormalizationConstant = 0;

        for (int i = 0; i < FilterKernelMatrix.length; i++) {
            for (int j = 0; j < FilterKernelMatrix[0].length; j++) {
                FilterNormalizationConstant += FilterKernelMatrix[i][j];
            }
        }
        if (FilterNormalizationConstant < 1) {
            FilterNormalizationConstant = 1;
        }
        if (NormalizeFlag == false) {
            FilterNormalizationConstant = 1;
        }

        if (debug_flag) {
            System.out.println("Filter Kernel Size = " + FilterKernelSize);
        }
        if (debug_flag) {
            System.out.println("Filter Normalization Constatnt = " + FilterNormalizationConstant);
        }

        short InputImageDataArray[][] = new short[FilterKernelSize][InputRasterXSize];

        for (int scanNo = 0; scanNo < ((FilterKernelSize - 1) / 2) + 1; scanNo++) {
            InputBuf.position(0);
            InputBuf.get(InputImageDataArray[scanNo], 0, InputRasterXSize);
        }

        for (int scanNo = (FilterKernelSize - 1) / 2 + 1; scanNo < FilterKernelSize - 1; scanNo++) {
            InputBuf.get(InputImageDataArray[scanNo], 0, InputRasterXSize);
        }

        for (int rowNo = 0; rowNo < InputRasterYSize; rowNo++) {
            int startPixelIndex = rowNo * InputRasterXSize;
            int endPixelIndex = startPixelIndex + InputRasterXSize;

            if (rowNo < (InputRasterYSize - ((FilterKernelSize - 1) / 2))) {
                InputBuf.get(InputImageDataArray[FilterKernelSize - 1], 0, InputRasterXSize);
            }

            for (int colNo = startPixelIndex, pixelNo = 0; colNo < endPixelIndex; colNo++, pixelNo++) {

                double FilteredPixel = 0;

                for (int i = -(FilterKernelSize / 2); i <= (FilterKernelSize / 2); i++) {
                    for (int j = -(FilterKernelSize / 2); j <= (FilterKernelSize / 2); j++) {
                        if ((pixelNo + j) < 0) {
                            FilteredPixel += ((InputImageDataArray[i + FilterKernelSize / 2][pixelNo] & 0xFFFF) * FilterKernelMatrix[i + FilterKernelSize / 2][j + FilterKernelSize / 2]);
                        } else if ((pixelNo + j) >= InputRasterXSize) {
                            FilteredPixel += ((InputImageDataArray[i + FilterKernelSize / 2][InputRasterXSize - 1] & 0xFFFF) * FilterKernelMatrix[i + FilterKernelSize / 2][j + FilterKernelSize / 2]);
                        } else {
                            FilteredPixel += ((InputImageDataArray[i + FilterKernelSize / 2][pixelNo + j] & 0xFFFF) * FilterKernelMatrix[i + FilterKernelSize / 2][j + FilterKernelSize / 2]);
                        }
                    }
                }

                if (FilteredPixel < 0) {
                    FilteredPixel = 0;
                }
                FilteredPixel /= FilterNormalizationConstant;

                InputBuf.put(colNo, (short) FilteredPixel);
            }

            for (int scanNo = 0; scanNo < FilterKernelSize - 1; scanNo++) {
                System.arraycopy(InputImageDataArray[scanNo + 1], 0, InputImageDataArray[scanNo], 0, InputRasterXSize);
            }
        }

        return true;
    }

    /**
     * The same sliding-window filter over 8-bit samples, with each result cast back to byte.
     */
    public boolean ApplyFilter2SingleBand(double FilterKernelMatrix[][], ByteBuffer InputBuf, int InputRasterXSize, int InputRasterYSize, boolean NormalizeFlag) {
        int FilterKernelSize = FilterKernelMatrix.length;
        double FilterNormalizationConstant = 0;

        for (int i = 0; i < FilterKernelMatrix.length; i++) {
            for (int j = 0; j < FilterKernelMatrix[0].length; j++) {
                FilterNormalizationConstant += FilterKernelMatrix[i][j];
            }
        }
        if (FilterNormalizationConstant < 1) {
            FilterNormalizationConstant = 1;
        }
        if (NormalizeFlag == false) {
            FilterNormalizationConstant = 1;
        }

        if (debug_flag) {
            System.out.println("Filter Kernel Size = " + FilterKernelSize);
        }
        if (debug_flag) {
            System.out.println("Filter Normalization Constatnt = " + FilterNormalizationConstant);
        }

        byte InputImageDataArray[][] = new byte[FilterKernelSize][InputRasterXSize];

        for (int scanNo = 0; scanNo < ((FilterKernelSize - 1) / 2) + 1; scanNo++) {
            InputBuf.position(0);
            InputBuf.get(InputImageDataArray[scanNo], 0, InputRasterXSize);
        }

        for (int scanNo = (FilterKernelSize - 1) / 2 + 1; scanNo < FilterKernelSize - 1; scanNo++) {
            InputBuf.get(InputImageDataArray[scanNo], 0, InputRasterXSize);
        }

        for (int rowNo = 0; rowNo < InputRasterYSize; rowNo++) {
            int startPixelIndex = rowNo * InputRasterXSize;
            int endPixelIndex = startPixelIndex + InputRasterXSize;

            if (rowNo < (InputRasterYSize - ((FilterKernelSize - 1) / 2))) {
                InputBuf.get(InputImageDataArray[FilterKernelSize - 1], 0, InputRasterXSize);
            }

            for (int colNo = startPixelIndex, pixelNo = 0; colNo < endPixelIndex; colNo++, pixelNo++) {

                double FilteredPixel = 0;

                for (int i = -(FilterKernelSize / 2); i <= (FilterKernelSize / 2); i++) {
                    for (int j = -(FilterKernelSize / 2); j <= (FilterKernelSize / 2); j++) {
                        if ((pixelNo + j) < 0) {
                            FilteredPixel += (InputImageDataArray[i + FilterKernelSize / 2][pixelNo] * FilterKernelMatrix[i + FilterKernelSize / 2][j + FilterKernelSize / 2]);
                        } else if ((pixelNo + j) >= InputRasterXSize) {
                            FilteredPixel += (InputImageDataArray[i + FilterKernelSize / 2][InputRasterXSize - 1] * FilterKernelMatrix[i + FilterKernelSize / 2][j + FilterKernelSize / 2]);
                        } else {
                            FilteredPixel += (InputImageDataArray[i + FilterKernelSize / 2][pixelNo + j] * FilterKernelMatrix[i + FilterKernelSize / 2][j + FilterKernelSize / 2]);
                        }
                    }
                }

                if (FilteredPixel < 0) {
                    FilteredPixel = 0;
                }
                FilteredPixel /= FilterNormalizationConstant;

                InputBuf.put(colNo, (byte) FilteredPixel);
            }

            for (int scanNo = 0; scanNo < FilterKernelSize - 1; scanNo++) {
                System.arraycopy(InputImageDataArray[scanNo + 1], 0, InputImageDataArray[scanNo], 0, InputRasterXSize);
            }
        }

        return true;
    }

    /**
     * Applies one kernel to several 16-bit bands in lockstep, with one window per band. Unlike the
     * single-band versions, negative sums are not clamped. The row loop also stops K/2 rows early,
     * so the bottom K/2 rows of each band keep their input values.
     */
    public boolean ApplyFilter2NBands(double FilterKernelMatrix[][], ShortBuffer InputBuf[], int InputRasterXSize, int InputRasterYSize, boolean NormalizeFlag) {
        int FilterKernelSize = FilterKernelMatrix.length;
        double FilterNormalizationConstant = 0;

        for (int i = 0; i < FilterKernelMatrix.length; i++) {
            for (int j = 0; j < FilterKernelMatrix[0].length; j++) {
                FilterNormalizationConstant += FilterKernelMatrix[i][j];
            }
        }
        if (FilterNormalizationConstant < 1) {
            FilterNormalizationConstant = 1;
        }
        if (NormalizeFlag == false) {
            FilterNormalizationConstant = 1;
        }

        if (debug_flag) {
            System.out.println("Filter Kernel Size = " + FilterKernelSize);
        }
        if (debug_flag) {
            System.out.println("Filter Normalization Constatnt = " + FilterNormalizationConstant);
        }

        // Indexed as [band][window row][column].
        short InputImageDataArray[][][] = new short[InputBuf.length][FilterKernelSize][InputRasterXSize];

        for (int scanNo = 0; scanNo < ((FilterKernelSize - 1) / 2) + 1; scanNo++) {
            for (int bandNo = 0; bandNo < InputBuf.length; bandNo++) {
                InputBuf[bandNo].position(0);
                InputBuf[bandNo].get(InputImageDataArray[bandNo][scanNo], 0, InputRasterXSize);
            }
        }

        for (int scanNo = (FilterKernelSize - 1) / 2 + 1; scanNo < FilterKernelSize - 1; scanNo++) {
            for (int bandNo = 0; bandNo < InputBuf.length; bandNo++) {
                InputBuf[bandNo].get(InputImageDataArray[bandNo][scanNo], 0, InputRasterXSize);
            }
        }

        double FilteredPixel[] = new double[InputBuf.length];

        for (int rowNo = 0; rowNo < InputRasterYSize - ((FilterKernelSize - 1) / 2); rowNo++) {
            int startPixelIndex = rowNo * InputRasterXSize;
            int endPixelIndex = startPixelIndex + InputRasterXSize;

            if (rowNo < (InputRasterYSize - ((FilterKernelSize - 1) / 2))) {
                for (int bandNo = 0; bandNo < InputBuf.length; bandNo++) {
                    InputBuf[bandNo].get(InputImageDataArray[bandNo][FilterKernelSize - 1], 0, InputRasterXSize);
                }
            }

            for (int colNo = startPixelIndex, pixelNo = 0; colNo < endPixelIndex; colNo++, pixelNo++) {

                for (int bandNo = 0; bandNo < InputBuf.length; bandNo++) {
                    FilteredPixel[bandNo] = 0;

                    for (int i = -(FilterKernelSize / 2); i <= (FilterKernelSize / 2); i++) {
                        for (int j = -(FilterKernelSize / 2); j <= (FilterKernelSize / 2); j++) {
                            if ((pixelNo + j) < 0) {
                                FilteredPixel[bandNo] += ((InputImageDataArray[bandNo][i + FilterKernelSize / 2][pixelNo] & 0xFFFF) * FilterKernelMatrix[i + FilterKernelSize / 2][j + FilterKernelSize / 2]);
                            } else if ((pixelNo + j) >= InputRasterXSize) {
                                FilteredPixel[bandNo] += ((InputImageDataArray[bandNo][i + FilterKernelSize / 2][InputRasterXSize - 1] & 0xFFFF) * FilterKernelMatrix[i + FilterKernelSize / 2][j + FilterKernelSize / 2]);
                            } else {
                                FilteredPixel[bandNo] += ((InputImageDataArray[bandNo][i + FilterKernelSize / 2][pixelNo + j] & 0xFFFF) * FilterKernelMatrix[i + FilterKernelSize / 2][j + FilterKernelSize / 2]);
                            }
                        }
                    }
                    FilteredPixel[bandNo] /= FilterNormalizationConstant;

                    InputBuf[bandNo].put(colNo, (short) FilteredPixel[bandNo]);
                }
            }

            for (int scanNo = 0; scanNo < FilterKernelSize - 1; scanNo++) {
                for (int bandNo = 0; bandNo < InputBuf.length; bandNo++) {
                    System.arraycopy(InputImageDataArray[bandNo][scanNo + 1], 0, InputImageDataArray[bandNo][scanNo], 0, InputRasterXSize);
                }
            }
        }

        return true;
    }

    /**
     * Matches PanSynth to the pan by mean and standard deviation, pixel by pixel and in place,
     * using the statistics computed in doInBackground. Always returns true.
     */
    public boolean ApplyHistogramMatch() {

        double HistogramMatchPixel = 0, PanSynthPixelValue = 0;
        int PanstartPixel = 0, PanendPixel = 0;

        long NegativePixels = 0;

        for (int rowNo = 0; rowNo < PanrasterYSize; rowNo++) {
            PanstartPixel = rowNo * PanrasterXSize;
            PanendPixel = PanstartPixel + PanrasterXSize;

            for (int colNo = 0, PanPixelNo = PanstartPixel; colNo < PanrasterXSize; colNo++, PanPixelNo++) {

                if (PanrasterDataType == 4) {
                    PanSynthPixelValue = PanSynthFloatBuf.get(PanPixelNo);
                } else if (PanrasterDataType == gdalconstConstants.GDT_UInt16) {
                    PanSynthPixelValue = (PanSynthShortBuf.get(PanPixelNo) & 0xFFFF);
                } else if (PanrasterDataType == gdalconstConstants.GDT_Byte) {
                    PanSynthPixelValue = PanSynthByteBuf.get(PanPixelNo);
                }

                // out = (x - meanSynth) x (stdPan / stdSynth) + meanPan; with meanSynth 400,
                // stdSynth 50, meanPan 500 and stdPan 100, x = 450 gives 50 x 2 + 500 = 600. A
                // negative result keeps x instead, and the count of those pixels is only printed.
                HistogramMatchPixel = (PanSynthPixelValue - PanSynthBandStaticstics.mean[0]) * (PanBandStaticstics.stddev[0] / PanSynthBandStaticstics.stddev[0]) + PanBandStaticstics.mean[0];

                if (HistogramMatchPixel < 0) {
                    NegativePixels++;
                    HistogramMatchPixel = PanSynthPixelValue;
                }

                if (PanrasterDataType == 4) {
                    PanSynthFloatBuf.put(PanPixelNo, (float) HistogramMatchPixel);
                } else if (PanrasterDataType == gdalconstConstants.GDT_UInt16) {
                    PanSynthShortBuf.put(PanPixelNo, (short) HistogramMatchPixel);
                } else if (PanrasterDataType == gdalconstConstants.GDT_Byte) {
                    PanSynthByteBuf.put(PanPixelNo, (byte) HistogramMatchPixel);
                }
            }
        }

        if (debug_flag) {
            System.out.println("Total Histogram Match Pixels that were -ve(Replacing with respective MX band) = " + NegativePixels);
        }

        return true;
    }

    @Override
    protected void process(List<Integer> Values) {
        // SwingWorker can merge several publish calls into one process call; only the newest
        // percentage matters, so the last value in the list is shown.
        int mostRecentValue = Values.get(Values.size() - 1).intValue();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                PanSharpSFIMplusHPF.this.ProgressBar.setValue(mostRecentValue);
            }
        });
    }

    @Override
    protected void done() {
        // Only logs the outcome; get() rethrows any exception from doInBackground as
        // ExecutionException, which is printed here.
        if (isCancelled()) {
            if (debug_flag) {
                System.out.println("PanSharp Experiment session cancelled by user. Closing Session...");
            }
        } else {
            try {
                Boolean status = get();
                if (debug_flag) {
                    System.out.println("PanSharp Completed with status: " + status);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                if (debug_flag) {
                    System.out.println("PanSharp FAILED - InterruptedException");
                }
            } catch (ExecutionException e) {
                e.printStackTrace();
                if (debug_flag) {
                    System.out.println("PanSharp FAILED - ExecutionException");
                }
            }

            if (debug_flag) {
                System.out.println("PanSharp Experiment session ended.");
            }
        }
    }

    /**
     * Fuses rows StartRow up to EndRow - 1 into the three PanSharp buffers, reading the outer
     * instance's pan, PanSynth and MX buffers and statistics; it must run only after those are
     * filled, filtered and matched.
     */
    public class FuseImageSegment
            extends SwingWorker<Boolean, Integer> {

        int StartRow, EndRow;
        /**
         * True for exactly one segment, the one that publishes progress.
         */
        boolean ProgressFlag = false;

        public FuseImageSegment(int startRow, int endRow, boolean progressFlag) {
            this.StartRow = startRow;
            this.EndRow = endRow;
            this.ProgressFlag = progressFlag;
        }

        @Override
        public Boolean doInBackground() {
            System.out.println("Running ImageFusionthread Thread");

            long stTime = System.currentTimeMillis();

            int MxSynthVRTstartPixel = 0, MxSynthVRTendPixel = 0, PanstartPixel = 0, PanendPixel = 0;
            // Sized from MxSynthVRTrasterCount, which has been set to 3 by the time segments are
            // created.
            double MxPixelValue[] = new double[MxSynthVRTrasterCount];

            long NegativePixels = 0;
            long HPFNegativePixels = 0;

            // Each row covers the smaller of the two widths so that neither buffer is read past
            // the end of its row; the widths are equal when the VRT was built on the pan grid.
            int ImageWidth = (PanrasterXSize < MxSynthVRTrasterXSize) ? PanrasterXSize : MxSynthVRTrasterXSize;
            if (debug_flag) {
                System.out.println("Width of PAN, MX, ImageWidth = " + PanrasterXSize + ", " + MxSynthVRTrasterXSize + ", " + ImageWidth);
            }

            for (int rowNo = StartRow; rowNo < EndRow; rowNo++) {

                // Every 100 rows, segment 0 maps its progress onto 30..70; at row 100 of a 0..125
                // segment that is 30 + 100 x 40 / 125 = 62.
                if (((rowNo - StartRow) % 100) == 0) {
                    if (debug_flag) {
                        System.out.println("Row No = " + rowNo);
                    }
                    if (ProgressFlag) {
                        publish((30 + (int) (((rowNo - StartRow) * 40.0) / (EndRow - StartRow))));
                    }
                }

                PanstartPixel = rowNo * PanrasterXSize;
                PanendPixel = PanstartPixel + PanrasterXSize;

                // MX pixels use the VRT's own row stride, so the two grids need not share a width.
                MxSynthVRTstartPixel = rowNo * MxSynthVRTrasterXSize;
                MxSynthVRTendPixel = MxSynthVRTstartPixel + MxSynthVRTrasterXSize;

                //Calculating Sharpened PAN using MXBands and HPF Layer
                for (int colNo = 0, PanPixelNo = PanstartPixel, MxPixelNo = MxSynthVRTstartPixel; colNo < ImageWidth; colNo++, PanPixelNo++, MxPixelNo++) {

                    double PanSynthPixelValue = 0;

                    if (PanrasterDataType == 4) {
                        PanSynthPixelValue = PanSynthFloatBuf.get(PanPixelNo);
                    } else if (PanrasterDataType == gdalconstConstants.GDT_UInt16) {
                        PanSynthPixelValue = (PanSynthShortBuf.get(PanPixelNo) & 0xFFFF);
                    } else if (PanrasterDataType == gdalconstConstants.GDT_Byte) {
                        PanSynthPixelValue = PanSynthByteBuf.get(PanPixelNo);
                    }

                    double PanPixelValue = 0;
                    if (PanrasterDataType == 4) {
                        PanPixelValue = PanFloatBuf.get(PanPixelNo);
                    } else if (PanrasterDataType == gdalconstConstants.GDT_UInt16) {
                        PanPixelValue = (PanShortBuf.get(PanPixelNo) & 0xFFFF);
                    } else if (PanrasterDataType == gdalconstConstants.GDT_Byte) {
                        PanPixelValue = PanByteBuf.get(PanPixelNo);
                    }

                    // Signed detail value, negative where the sharpened pan is darker than its
                    // smoothed twin, which then lowers the fused MX value below.
                    double PanHPFPixelValue = PanPixelValue - PanSynthPixelValue;
                    if (PanrasterDataType == 4) {
                        PanHPFFloatBuf.put(PanPixelNo, (float) PanHPFPixelValue);
                    } else if (PanrasterDataType == gdalconstConstants.GDT_UInt16) {
                        PanHPFShortBuf.put(PanPixelNo, (short) PanHPFPixelValue);
                    } else if (PanrasterDataType == gdalconstConstants.GDT_Byte) {
                        PanHPFByteBuf.put(PanPixelNo, (byte) PanHPFPixelValue);
                    }

                    // All MX band values for this pixel are read first; each output band then
                    // combines its own MX value with the shared detail value.
                    for (int bandNo = 0; bandNo < MxSynthVRTrasterCount; bandNo++) {

                        if (MxSynthVRTrasterDataType == 4) {
                            MxPixelValue[bandNo] = MxSynthVRTFloatBuf[bandNo].get(MxPixelNo);
                        } else if (MxSynthVRTrasterDataType == gdalconstConstants.GDT_UInt16) {
                            MxPixelValue[bandNo] = (MxSynthVRTShortBuf[bandNo].get(MxPixelNo) & 0xFFFF);
                        } else if (MxSynthVRTrasterDataType == gdalconstConstants.GDT_Byte) {
                            MxPixelValue[bandNo] = MxSynthVRTByteBuf[bandNo].get(MxPixelNo);
                        }

                    }

                    for (int bandNo = 0; bandNo < MxSynthVRTrasterCount; bandNo++) {

                        // Adds the detail scaled by the MX band's stddev over the pan's, plus 0.5
                        // so the truncating cast rounds positive values to nearest. With stdMx 80,
                        // stdPan 100, detail -50 and MX 300, this gives 0.8 x -50 + 300 + 0.5 =
                        // 260.5, stored as 260. A negative result falls back to the MX value.
                        double PanSharpPixelValue = (((MxBandStaticstics[bandNo].stddev[0] / PanBandStaticstics.stddev[0]) * PanHPFPixelValue) + MxPixelValue[bandNo]) + 0.5;

                        if (PanSharpPixelValue < 0) {
                            NegativePixels++;
                            PanSharpPixelValue = MxPixelValue[bandNo];
                        }

                        if (PanrasterDataType == 4) {
                            PanSharpFloatBuf[bandNo].put(PanPixelNo, (float) PanSharpPixelValue);
                        } else if (PanrasterDataType == gdalconstConstants.GDT_UInt16) {
                            // Values above 65535 are capped before the 16-bit cast rather than
                            // wrapping.
                            PanSharpShortBuf[bandNo].put(PanPixelNo, (short) Math.min(PanSharpPixelValue, 65535));
                        } else if (PanrasterDataType == gdalconstConstants.GDT_Byte) {
                            PanSharpByteBuf[bandNo].put(PanPixelNo, (byte) PanSharpPixelValue);
                        }

                    }

                }

            }

            if (debug_flag) {
                System.out.println("Total PanSharp Pixels that were -ve(Replacing with respective MX band) = " + NegativePixels);
            }

            long stopTime = System.currentTimeMillis();
            if (debug_flag) {
                System.out.println("Total Time Taken for ImageFusionthread = " + (stopTime - stTime) / 1000 + "\t seconds");
            }

            System.out.println("Exiting ImageFusionthread .....");
            return true;
        }

        /**
         * Singular values at or below this float epsilon count as zero when inverting in
         * getCoefficientMatrix.
         */
        double FLT_EPSILON = 1.19209290E-07F;

        /**
         * Weighted least-squares coefficients C = (M^T W^2 M)^+ M^T W^2 F, with the inverse built
         * from an SVD. W is the identity here, so this reduces to ordinary least squares of F on
         * the columns of M. M and F must have the same row count. C has one row per column of M
         * and one column per column of F. Both inputs are copied first.
         */
        public Matrix getCoefficientMatrix(Matrix MxMatrix, Matrix PanMatrix) {
            Matrix M = MxMatrix.copy();
            Matrix F = PanMatrix.copy();
            Matrix W = Matrix.identity(M.getRowDimension(), M.getRowDimension());
            Matrix W2 = W.times(W);
            Matrix MT = M.transpose();
            Matrix TEMP = MT.times(W2).times(M);
            SingularValueDecomposition svd = TEMP.svd();
            Matrix U = svd.getU();
            Matrix V = svd.getV();
            Matrix D = svd.getS();
            double diag_value = 0;
            for (int i = 0; i < D.getColumnDimension(); i++) {
                diag_value = D.get(i, i);
                // Inverts each singular value above the threshold and zeroes the rest, giving a
                // pseudo-inverse that stays finite when M^T M is singular; a diagonal of 4 and
                // 1e-9 becomes 0.25 and 0.
                if (diag_value > FLT_EPSILON) {
                    D.set(i, i, 1 / diag_value);
                } else {
                    D.set(i, i, 0);
                }
            }

            // V x D x U^T, with D now holding the reciprocals, inverts TEMP = U x S x V^T.
            Matrix IM = V.times(D).times(U.transpose());
            Matrix C = IM.times(MT).times(W2).times(F);

            return C;
        }

        public boolean DeleteIntermediateFiles() {
            return true;
        }

        /**
         * Same last-value rule as the outer process, with a check that the bar is not null.
         */
        @Override
        protected void process(List<Integer> Values) {
            int mostRecentValue = Values.get(Values.size() - 1).intValue();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (PanSharpSFIMplusHPF.this.ProgressBar != null) {
                        PanSharpSFIMplusHPF.this.ProgressBar.setValue(mostRecentValue);
                    }
                }
            });
        }

        /**
         * Logs this segment's outcome; the outer worker also calls get() on every segment, so a
         * failure here surfaces there as an exception.
         */
        @Override
        protected void done() {
            if (isCancelled()) {
                if (debug_flag) {
                    System.out.println("ImageFusionthread Experiment session cancelled by user. Closing Session...");
                }
            } else {
                try {
                    Boolean status = get();
                    if (debug_flag) {
                        System.out.println("ImageFusionthread Completed with status: " + status);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    if (debug_flag) {
                        System.out.println("ImageFusionthread FAILED - InterruptedException");
                    }
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    if (debug_flag) {
                        System.out.println("ImageFusionthread FAILED - ExecutionException");
                    }
                }

                if (debug_flag) {
                    System.out.println("ImageFusionthread Experiment session ended.");
                }
            }
        }
    }

    /**
     * Builds a square Gaussian kernel whose weights sum to 1, with radius ceil(4 sigma).
     */
    public class GaussianKernel {

        public int getSize(float sigma) {
            // sigma = 1 gives radius 4 and size 9; sigma = 0.6 gives ceil(2.4) = 3 and size 7.
            int radius = (int) Math.ceil(4 * sigma);

            return (2 * radius + 1);
        }

        public float[] createKernelData(float sigma) {
            int n = (int) Math.ceil(4 * sigma);
            int size = 2 * n + 1;
            float[] data = new float[size * size];
            // s is the 2 sigma^2 denominator. Weights are stored row-major with y in the outer
            // loop, so the index is (y + n) x size + (x + n).
            double s = 2.0 * sigma * sigma;
            float norm = 0F;
            for (int i = 0, y = -n; y <= n; y++) {
                for (int x = -n; x <= n; x++, i++) {
                    // Squaring the root gives back x^2 + y^2, so each weight is exp(-(x^2 + y^2) /
                    // 2 sigma^2), which is 1 at the centre.
                    double r = Math.sqrt(x * x + y * y);
                    data[i] = (float) Math.exp(-(r * r) / s);
                    norm += data[i];
                }
            }

            //normalize
            for (int i = 0; i < size * size; i++) {
                // After this division the weights total 1, so filtering keeps the level of a flat
                // area; sigma = 1 gives 81 weights.
                data[i] /= norm;
            }

            return data;
        }
    }

}
