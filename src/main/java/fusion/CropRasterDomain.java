package fusion;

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
 * Crops the source raster to the extent of the reference raster and zero-fills
 * source pixels where the reference raster is zero.
 */
public class CropRasterDomain extends SwingWorker<Boolean, Integer> {

    FileDetails inputSourceGeoTiffFile;
    FileDetails inputReferenceGeoTiffFile;
    FileDetails outputSourceCroppedGeoTiffFile;
    FileDetails outputReferenceCroppedGeoTiffFile;
    JProgressBar ProgressBar;

    boolean cropReferenceFileFlag = false;
    boolean debug_flag = false;
    
    /**
     * The name held by OutputSourceCroppedGeoTiffFile is overwritten in doInBackground with the
     * derived "_CROP.tif" name.
     */
    public CropRasterDomain(FileDetails OutputSourceCroppedGeoTiffFile, 
            FileDetails SourceGeoTiffFile, FileDetails ReferenceGeoTiffFile, 
            JProgressBar progressBar){
        /** Constructor for the thread - CropRasterDomain
        1. OutputSourceCroppedGeoTiffFile receives the output file name
        2. SourceGeoTiffFile is the with full absolute file name
        3. ReferenceGeoTiffFile file is  the with full absolute file name
        4. progressBar is the Progress Bar component to be updated*/
        inputSourceGeoTiffFile = SourceGeoTiffFile;
        inputReferenceGeoTiffFile = ReferenceGeoTiffFile;
        outputSourceCroppedGeoTiffFile = OutputSourceCroppedGeoTiffFile;
        outputReferenceCroppedGeoTiffFile = null;
        cropReferenceFileFlag = false;
        ProgressBar = progressBar;
    }
    
    @Override
    public Boolean doInBackground() {
    
        System.out.println("Running CropRasterDomain Thread");
        long stTime = System.currentTimeMillis();
        
        if(debug_flag) System.out.println("Input Source GeoTiff Filename = " + inputSourceGeoTiffFile.getAbsoluteFileName());
        if(debug_flag) System.out.println("Input Reference GeoTiff Filename = " + inputReferenceGeoTiffFile.getAbsoluteFileName());

        // The extension is taken from the last "." in the name. A name without a "." makes
        // substring(-1) throw. For example, "scene.tif" gives the output "scene_CROP.tif" next to
        // the input.
        String fileExtension = inputSourceGeoTiffFile.getFileName().substring(inputSourceGeoTiffFile.getFileName().lastIndexOf("."));
        if(debug_flag) System.out.println("Source File Extension = " + fileExtension);
        outputSourceCroppedGeoTiffFile.setFileName(new String(inputSourceGeoTiffFile.getAbsoluteFileName().replace(fileExtension, "_CROP.tif")));
        if(debug_flag) System.out.println("Output Source Cropped GeoTiff Filename = " + outputSourceCroppedGeoTiffFile.getAbsoluteFileName());

        File cropFileObject;
        // Remove any earlier output so the GTiff Create below starts from a fresh file. A delete
        // failure is only printed and processing continues.
        cropFileObject = new File(outputSourceCroppedGeoTiffFile.getAbsoluteFileName());
        try {
            if (cropFileObject.exists()) {
                if(debug_flag) System.out.println(" Existing MX VRT File = "+cropFileObject.getAbsolutePath()+"\tFile existing Status = "+cropFileObject.exists());
                Files.deleteIfExists(cropFileObject.toPath());
                if (cropFileObject.exists()) {
                    cropFileObject.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        
        ArrayList<String> ArgumentsList = new ArrayList<>();

        // This branch writes through outputReferenceCroppedGeoTiffFile, which the constructor sets
        // to null, so that field must be given a value before the flag is set to true.
        if(cropReferenceFileFlag){
            fileExtension = inputReferenceGeoTiffFile.getFileName().substring(inputReferenceGeoTiffFile.getFileName().lastIndexOf("."));
            if(debug_flag) System.out.println("Reference File Extension = " + fileExtension);
            outputReferenceCroppedGeoTiffFile.setFileName(new String(inputReferenceGeoTiffFile.getAbsoluteFileName().replace(fileExtension, "_CROP.tif")));
            if(debug_flag) System.out.println("Output Reference Cropped GeoTiff Filename = " + outputReferenceCroppedGeoTiffFile.getAbsoluteFileName());

            cropFileObject = new File(outputReferenceCroppedGeoTiffFile.getAbsoluteFileName());
            if (cropFileObject.exists()) {
                try {
                    System.out.println("Output Reference Cropped File : " + cropFileObject.getName() 
                            + " Delete status (using java8) : " + Files.deleteIfExists(Paths.get(outputReferenceCroppedGeoTiffFile.getAbsoluteFileName())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            ArgumentsList = new ArrayList<>();

            ArgumentsList.add("cmd.exe");
            ArgumentsList.add("/C");
            ArgumentsList.add("gdalwarp.exe");
            ArgumentsList.add("-of"); ArgumentsList.add("GTiff");
            ArgumentsList.add(inputReferenceGeoTiffFile.getAbsoluteFileName());
            ArgumentsList.add(outputReferenceCroppedGeoTiffFile.getAbsoluteFileName());

            SwingWorker refCrop = new RunModule(ArgumentsList);
            refCrop.execute();
            // Spin until the gdalwarp run reports done. Nothing later may start before then,
            // because later steps read the file it writes.
            while (!refCrop.isDone()) {
            }
            if(debug_flag) System.out.println("Cropping Reference to have another copy is Over");
        }

        fileExtension = inputSourceGeoTiffFile.getFileName().substring(inputSourceGeoTiffFile.getFileName().lastIndexOf("."));
        if(debug_flag) System.out.println("Source File Extension = " + fileExtension);
        String sourceVRTfilename = new String(inputSourceGeoTiffFile.getAbsoluteFileName().replace(fileExtension, ".VRT"));
        File sourceVRTfileobject = new File(sourceVRTfilename);
        // Scheduled removal at JVM exit covers runs that end before the explicit deletes below.
        sourceVRTfileobject.deleteOnExit();

        fileExtension = inputReferenceGeoTiffFile.getFileName().substring(inputReferenceGeoTiffFile.getFileName().lastIndexOf("."));
        if(debug_flag) System.out.println("Reference File Extension = " + fileExtension);
        String referenceVRTfilename = new String(inputReferenceGeoTiffFile.getAbsoluteFileName().replace(fileExtension, ".VRT"));
        File referenceVRTfileobject = new File(referenceVRTfilename);
        referenceVRTfileobject.deleteOnExit();

        /** Register all known configured GDAL drivers*/
        gdal.AllRegister();

        // gdal.Open returns null if the file cannot be opened, and the next call then throws. That
        // exception reaches done() as an ExecutionException.
        Dataset referenceDataset = gdal.Open(inputReferenceGeoTiffFile.getAbsoluteFileName(), gdalconstConstants.GA_ReadOnly);

        Driver referenceDriver = referenceDataset.GetDriver();
        if(debug_flag) System.out.println("Driver: " + referenceDriver.getShortName() + "/" + referenceDriver.getLongName());
        double[] referenceGeoTransform = referenceDataset.GetGeoTransform();
        if(debug_flag) System.out.println("Pixel Size = " + referenceGeoTransform[1] + " , " + referenceGeoTransform[5]);
        if(debug_flag) System.out.println("Origin = " + referenceGeoTransform[0] + " , " + referenceGeoTransform[3]);

        // Corners come from the affine geotransform: X = gt0 + col·gt1 + row·gt2 and Y = gt3 +
        // col·gt4 + row·gt5. For example, gt = (500000, 10, 0, 4000000, 0, -10) on a 1000×800
        // raster gives a lower-right corner of (510000, 3992000).
        double ulX = referenceGeoTransform[0];
        double ulY = referenceGeoTransform[3];
        double lrX = referenceGeoTransform[0] + referenceDataset.GetRasterXSize() * referenceGeoTransform[1] + referenceDataset.GetRasterYSize() * referenceGeoTransform[2];
        double lrY = referenceGeoTransform[3] + referenceDataset.GetRasterXSize() * referenceGeoTransform[4] + referenceDataset.GetRasterYSize() * referenceGeoTransform[5];

        if(debug_flag) System.out.println("Upper Left Corner(long,lat) = " + ulX + ", " + ulY);
        if(debug_flag) System.out.println("Lower Right Corner(long,lat) = " + lrX + ", " + lrY);

        referenceDataset.delete();

        ArgumentsList.clear();

        ArgumentsList.add("cmd.exe");
        ArgumentsList.add("/C");
        ArgumentsList.add("gdal_translate.exe");
        ArgumentsList.add("-of"); ArgumentsList.add("VRT");
        // -projwin takes ulx uly lrx lry in the source's georeferenced units. The reference
        // corners are used as they are, so both rasters must share one coordinate system.
        ArgumentsList.add("-projwin");
        ArgumentsList.add(Double.toString(ulX)); ArgumentsList.add(Double.toString(ulY));
        ArgumentsList.add(Double.toString(lrX)); ArgumentsList.add(Double.toString(lrY));
        ArgumentsList.add(inputSourceGeoTiffFile.getAbsoluteFileName());
        ArgumentsList.add(sourceVRTfilename);

        /**
         * Start the Thread to execute GDAL
         */
        SwingWorker mxvrt = new RunModule(ArgumentsList);
        mxvrt.execute();
        // Wait for the VRT to be written, since it is opened below.
        while (!mxvrt.isDone()) {
        }
        if(debug_flag) System.out.println("MX VRT Creation Over");
        publish(10);

        /** Register all known configured GDAL drivers*/
        gdal.AllRegister();

        Dataset sourceDataset = gdal.Open(inputSourceGeoTiffFile.getAbsoluteFileName(), gdalconstConstants.GA_ReadOnly);

        Driver sourceDriver = sourceDataset.GetDriver();
        if(debug_flag) System.out.println("Driver: " + sourceDriver.getShortName() + "/" + sourceDriver.getLongName());
        double[] sourceGeoTransform = sourceDataset.GetGeoTransform();
        if(debug_flag) System.out.println("Pixel Size = " + sourceGeoTransform[1] + " , " + sourceGeoTransform[5]);
        if(debug_flag) System.out.println("Origin = " + sourceGeoTransform[0] + " , " + sourceGeoTransform[3]);

        sourceDataset.delete();

        ArgumentsList.clear();

        ArgumentsList.add("cmd.exe");
        ArgumentsList.add("/C");
        ArgumentsList.add("gdalwarp.exe");
        ArgumentsList.add("-of"); ArgumentsList.add("VRT");
        // Resample the reference to the source pixel width and height, so the reference VRT has
        // the same pixel size as the source.
        ArgumentsList.add("-tr");
        ArgumentsList.add(Double.toString(sourceGeoTransform[1])); ArgumentsList.add(Double.toString(Math.abs(sourceGeoTransform[5])));
        ArgumentsList.add(inputReferenceGeoTiffFile.getAbsoluteFileName());
        ArgumentsList.add(referenceVRTfilename);

        /**
         * Start the Thread to execute GDAL and wait till execution of it is complete.
         */
        SwingWorker panvrt = new RunModule(ArgumentsList);
        panvrt.execute();
        // Wait for the reference VRT, since it is opened below.
        while (!panvrt.isDone()) {
        }
        if(debug_flag) System.out.println("PAN VRT Creation Over");
        publish(20);

        /** Register all known configured GDAL drivers*/
        gdal.AllRegister();

        /** Obtain the dataset for the reference VRT file */
        Dataset referenceVRTDataset = gdal.Open(referenceVRTfilename, gdalconstConstants.GA_ReadOnly);

        Driver referenceVRTDriver = referenceVRTDataset.GetDriver();
        if(debug_flag) System.out.println("Driver:" + referenceVRTDriver.getShortName() + "/" + referenceVRTDriver.getLongName());

        int referenceVRTrasterCount = referenceVRTDataset.getRasterCount();
        int referenceVRTrasterXSize = referenceVRTDataset.getRasterXSize();
        int referenceVRTrasterYSize = referenceVRTDataset.getRasterYSize();
        // The data type is taken from band 1 only, so all bands are expected to share it.
        int referenceVRTrasterDataType = referenceVRTDataset.GetRasterBand(1).GetRasterDataType();
        Band referenceVRTband = referenceVRTDataset.GetRasterBand(1);

        /** Print band properties of VRT file */
        for (int bandNo = 0; bandNo < referenceVRTrasterCount; bandNo++) {
            if(debug_flag) System.out.println("BAND[" + (bandNo + 1) + "] -> "
                    + " WIDTH=" + referenceVRTrasterXSize
                    + " HEIGHT=" + referenceVRTrasterYSize
                    + " DataType = " + referenceVRTrasterDataType);
        }

        /** Obtain the dataset for the source (mx) VRT file */
        Dataset sourceVRTDataset = gdal.Open(sourceVRTfilename, gdalconstConstants.GA_ReadOnly);

        Driver sourceVRTDriver = sourceVRTDataset.GetDriver();
        if(debug_flag) System.out.println("Driver:" + sourceVRTDriver.getShortName() + "/" + sourceVRTDriver.getLongName());

        int sourceVRTrasterCount = sourceVRTDataset.getRasterCount();
        int sourceVRTrasterXSize = sourceVRTDataset.getRasterXSize();
        int sourceVRTrasterYSize = sourceVRTDataset.getRasterYSize();
        int sourceVRTrasterDataType = sourceVRTDataset.GetRasterBand(1).GetRasterDataType();
        if (sourceVRTrasterDataType == gdalconstConstants.GDT_Int16) sourceVRTrasterDataType = gdalconstConstants.GDT_UInt16; // Int16 samples are read as UInt16
        Band[] sourceVRTband = new Band[sourceVRTrasterCount];

        for (int bandNo = 0; bandNo < sourceVRTrasterCount; bandNo++) {
            sourceVRTband[bandNo] = sourceVRTDataset.GetRasterBand(bandNo + 1);
        }
        /** Print band properties of VRT file */
        for (int bandNo = 0; bandNo < sourceVRTrasterCount; bandNo++) {
            if(debug_flag) System.out.println("BAND[" + (bandNo + 1) + "] -> "
                    + " WIDTH=" + sourceVRTrasterXSize
                    + " HEIGHT=" + sourceVRTrasterYSize
                    + " DataType = " + sourceVRTband[bandNo].GetRasterDataType());
        }

        /** Print JVM memory statistics */
        int MegaBytes = 1048576;
        if(debug_flag) System.out.println("Maximum available Memory in JVM(MB) = " + (Runtime.getRuntime().maxMemory() / MegaBytes));
        if(debug_flag) System.out.println("Total Memory(MB) = " + Runtime.getRuntime().totalMemory() / MegaBytes);
        if(debug_flag) System.out.println("Free Memory(MB) = " + Runtime.getRuntime().freeMemory() / MegaBytes);
        if(debug_flag) System.out.println("Used Memory(MB) = " + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / MegaBytes));

        {
            /**
             * Proceed in RASTER Mode for pre-processing
             */
            if(debug_flag) System.out.println("Proceeding in Raster Mode for CROP");

            ByteBuffer[] sourceByteBuf = new ByteBuffer[sourceVRTrasterCount];
            // Sized like the source buffers, since the reference is read with the source window and type.
            ByteBuffer referenceByteBuf = ByteBuffer.allocateDirect(sourceVRTrasterXSize * sourceVRTrasterYSize * sourceVRTrasterDataType);
            // Set the byte order before the typed views are created below, because a
            // FloatBuffer or ShortBuffer view keeps the order its byte buffer had at the moment
            // the view was made.
            referenceByteBuf.order(ByteOrder.nativeOrder());

            for (int bandNo = 0; bandNo < sourceByteBuf.length; bandNo++) {
                sourceByteBuf[bandNo] = ByteBuffer.allocateDirect(sourceVRTrasterXSize * sourceVRTrasterYSize * sourceVRTrasterDataType);
                // Each band buffer gets native order here, before its view is created below;
                // changing the order later would not affect views that already exist.
                sourceByteBuf[bandNo].order(ByteOrder.nativeOrder());
            }

            ShortBuffer[] sourceShortBuf = new ShortBuffer[sourceByteBuf.length];
            ShortBuffer referenceShortBuf = null;
            FloatBuffer[] sourceFloatBuf = new FloatBuffer[sourceByteBuf.length];
            FloatBuffer referenceFloatBuf = null;

            for (int bandNo = 0; bandNo < sourceByteBuf.length; bandNo++) {
                sourceByteBuf[bandNo].clear();
                sourceByteBuf[bandNo].put(sourceVRTband[bandNo].ReadRaster_Direct(0, 0, sourceVRTrasterXSize, sourceVRTrasterYSize, sourceVRTrasterDataType));
                sourceByteBuf[bandNo].flip();
            }
            publish(40);
            referenceByteBuf.clear();
            // The reference is read with the source window's width, height and type, so its pixel
            // indices line up with the source buffers in the mask loop.
            referenceByteBuf.put(referenceVRTband.ReadRaster_Direct(0, 0, sourceVRTrasterXSize, sourceVRTrasterYSize, sourceVRTrasterDataType));
            referenceByteBuf.flip();
            publish(50);

            /*Convert bytebuffer to FloatBuffer or ShortBuffer for each band data.*/
            for (int bNo = 0; bNo < sourceByteBuf.length; bNo++) {
                if (sourceVRTrasterDataType == 4) {
                    // The view shares memory with the byte buffer, so zeros written through it in
                    // the mask loop end up in the bytes written to the output. A view is made
                    // only for type code 4 and type code 2 (the range test admits only 2); every
                    // other code keeps just the byte buffer.
                    sourceFloatBuf[bNo] = sourceByteBuf[bNo].asFloatBuffer();
                } else if ((sourceVRTrasterDataType > gdalconstConstants.GDT_Byte) && (sourceVRTrasterDataType <= gdalconstConstants.GDT_UInt16)) {
                    sourceShortBuf[bNo] = sourceByteBuf[bNo].asShortBuffer();
                }
            }/*for each band source*/

            if (sourceVRTrasterDataType == 4) {
                referenceFloatBuf = referenceByteBuf.asFloatBuffer();
            } else if ((sourceVRTrasterDataType > gdalconstConstants.GDT_Byte) && (sourceVRTrasterDataType <= gdalconstConstants.GDT_UInt16)) {
                referenceShortBuf = referenceByteBuf.asShortBuffer();
            }

            int startPixel = 0;
            int endPixel = 0;

            /*Fill pixels in scanline mode.*/
            for (int scanNo = 0; scanNo < sourceVRTrasterYSize; scanNo++) {
                // Pixel index is row × width + column. For example, width 1000 and row 3 cover
                // indices 3000 to 3999, since endPixel is exclusive.
                startPixel = scanNo * sourceVRTrasterXSize;
                endPixel = (scanNo * sourceVRTrasterXSize) + sourceVRTrasterXSize;
                // Progress reaches 60 at the middle row. For example, a height of 800 publishes it
                // when scanNo is 399.
                if ((scanNo + 1) == (sourceVRTrasterYSize / 2)) {
                    publish(60);
                } else if ((scanNo + 1) == sourceVRTrasterYSize) {
                    publish(70);
                }

                if (sourceVRTrasterDataType == 4) {
                    for (int pixNo = startPixel; pixNo < endPixel; pixNo++) {
                        // Absolute get and put leave buffer positions untouched. A zero in the
                        // reference at an index clears that same index in every source band.
                        if (referenceFloatBuf.get(pixNo) == 0) {
                            for (int bandNo = 0; bandNo < sourceByteBuf.length; bandNo++) {
                                sourceFloatBuf[bandNo].put(pixNo, (float)0);
                            }/*for each band update data to ZERO*/
                        }
                    }
                } else if ((sourceVRTrasterDataType > gdalconstConstants.GDT_Byte) && (sourceVRTrasterDataType <= gdalconstConstants.GDT_UInt16)) {
                    for (int pixNo = startPixel; pixNo < endPixel; pixNo++) {
                        if (referenceShortBuf.get(pixNo) == 0) {
                            for (int bandNo = 0; bandNo < sourceByteBuf.length; bandNo++) {
                                sourceShortBuf[bandNo].put(pixNo, (short)0);
                            }/*for each band update data to ZERO*/
                        }
                    }
                } else if (sourceVRTrasterDataType <= gdalconstConstants.GDT_Byte) {
                    for (int pixNo = startPixel; pixNo < endPixel; pixNo++) {
                        if (referenceByteBuf.get(pixNo) == 0) {
                            for (int bandNo = 0; bandNo < sourceByteBuf.length; bandNo++) {
                                sourceByteBuf[bandNo].put(pixNo, (byte) 0);
                            }/*for each band update data to ZERO*/
                        }
                    }
                }
            }/*for each scan line of image*/

            if (sourceVRTrasterDataType == 4) {
                for (int bandNo = 0; bandNo < sourceByteBuf.length; bandNo++) {
                    sourceFloatBuf[bandNo].flip();
                }
            } else if ((sourceVRTrasterDataType > gdalconstConstants.GDT_Byte) && (sourceVRTrasterDataType <= gdalconstConstants.GDT_UInt16)) {
                for (int bandNo = 0; bandNo < sourceByteBuf.length; bandNo++) {
                    sourceShortBuf[bandNo].flip();
                }
            } else if (sourceVRTrasterDataType <= gdalconstConstants.GDT_Byte) {
                for (int bandNo = 0; bandNo < sourceByteBuf.length; bandNo++) {
                    sourceByteBuf[bandNo].flip();
                }
            }

            publish(70);

            Driver targetDriver = gdal.GetDriverByName("GTiff");
            // Pixel interleave stores all bands of one pixel together in the GeoTIFF.
            String[] params = {"PHOTOMETRIC=RGB", "INTERLEAVE=PIXEL", "PROFILE=GeoTIFF"};
            // The output takes the source VRT's width, height, band count and type.
            Dataset targetDataset = targetDriver.Create(outputSourceCroppedGeoTiffFile.getAbsoluteFileName(), sourceVRTrasterXSize, sourceVRTrasterYSize, sourceVRTrasterCount, sourceVRTrasterDataType, params);

            // Projection and geotransform come from the source VRT, whose origin is the projwin
            // corner, so the output is georeferenced to the cropped window.
            targetDataset.SetProjection(sourceVRTDataset.GetProjectionRef());

            targetDataset.SetGeoTransform(sourceVRTDataset.GetGeoTransform());

            for (int bandNo = 0; bandNo < sourceByteBuf.length; bandNo++) {
                targetDataset.GetRasterBand(bandNo + 1).WriteRaster_Direct(0, 0, sourceVRTrasterXSize, sourceVRTrasterYSize, sourceVRTrasterDataType, sourceByteBuf[bandNo].asReadOnlyBuffer());
                /** Use the datasets FlushCache() to forcefully flush the cache of dataset immediately */
                targetDataset.FlushCache();
                sourceVRTDataset.FlushCache();
                // Progress rises 10 per band after 70. For example, three bands give 80, 90 and
                // 100.
                publish(70 + ((bandNo + 1) * 10));
            }

            publish(100);

            /** Close the dataset and release the Objects */
            targetDataset.delete();
            referenceVRTDataset.delete();
            sourceVRTDataset.delete();

        }
        // The VRT files are removed only after every dataset using them was closed above.
        try {
            if (sourceVRTfileobject.exists()) {
                if(debug_flag) System.out.println(" Existing MX VRT File = "+sourceVRTfileobject.getAbsolutePath()+"\tFile existing Status = "+sourceVRTfileobject.exists());
                Files.deleteIfExists(sourceVRTfileobject.toPath());
                if (sourceVRTfileobject.exists()) {
                    sourceVRTfileobject.delete();
                }
            }
            if (referenceVRTfileobject.exists()) {
                if(debug_flag) System.out.println(" Existing PAN VRT File = "+referenceVRTfileobject.getAbsolutePath()+"\tFile existing Status = "+referenceVRTfileobject.exists());
                Files.deleteIfExists(referenceVRTfileobject.toPath());
                if (referenceVRTfileobject.exists()) {
                    referenceVRTfileobject.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        long stopTime = System.currentTimeMillis();
        // Integer division gives whole seconds. For example, 65432 ms prints 65.
        if(debug_flag) System.out.println("Total Time Taken for Cropping & ZERO Fills = " + (stopTime - stTime) / 1000 + "\t seconds");
        System.out.println("Exiting CropRasterDomain Thread .....");
        // Always returns true. Failures either only print or surface as an exception through get()
        // in done().
        return true;
    }

    /**
     * Executed on the Swing EDT.
     *
     * @param Values the most recent progress indicator value.
     */
    @Override
    protected void process(List<Integer> Values) {
        
        // Get the latest value from the worker thread.
        final int mostRecentValue = Values.get(Values.size() - 1);

        // Execute the updates on the GUI thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {

                // A null progress bar is accepted by the constructor, so updates are skipped when
                // there is none.
                if (ProgressBar != null) {
                    ProgressBar.setValue(mostRecentValue);
                }

            }
        });
    }

    /**
     * Executed on the Swing EDT when doInBackground finishes or is cancelled
     */
    @Override
    protected void done() {
        if (isCancelled()) {
            if(debug_flag) System.out.println("CropRasterDomain Experiment session cancelled by user. Closing Session...");
        } else {
            try {
                /**
                 * Retrieve the result of doInBackground.
                 */
                Boolean status = get();
                if(debug_flag) System.out.println("CropRasterDomain Completed with status: " + status);
            } catch (InterruptedException e) {
                e.printStackTrace();
                if(debug_flag) System.out.println("CropRasterDomain FAILED - InterruptedException");
            } catch (ExecutionException e) {
                e.printStackTrace();
                if(debug_flag) System.out.println("CropRasterDomain FAILED - ExecutionException");
            }
            if(debug_flag) System.out.println("CropRasterDomain Experiment session ended.");
        }
    }
}
