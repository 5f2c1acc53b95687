/*
 * Pan-sharpens a multispectral image with a finer panchromatic band by local regression, as a
 * background Swing task that reports progress to a progress bar. doInBackground has gdalwarp
 * resample the multispectral file onto the pan grid as a temporary VRT, reads three warped bands
 * and the pan band whole into direct buffers, and splits the rows of 3x3 blocks among eight
 * FuseImageSegment workers. Each worker fits pan as a linear mix of the bands over a 9x9 window
 * and rescales the central block's bands by real over fitted pan. Results go to a three-band
 * GeoTIFF once all workers finish.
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
 * The Integer values published here and by the first segment worker all reach ProgressBar through
 * process; the Boolean result is true once the output file has been written, and exceptions from
 * doInBackground surface through get() as ExecutionException.
 */
public class PanSharpBlockSVR extends SwingWorker<Boolean, Integer> {

    /**
     * The output descriptor's file name is overwritten in doInBackground, so the name it carries
     * on construction is not the one written.
     */
    FileDetails 	inputMxGeoTiff;
    FileDetails 	inputPanGeoTiff;
    FileDetails 	outputPanSharpenGeoTiff;
    JProgressBar 	ProgressBar;

    /**
     * Side of one output block in pixels; with the value 3 each regression writes a 3x3 block of 9
     * pixels.
     */
    int RegressionBlockSize =3;
    /**
     * Side of the regression window counted in blocks; with both sizes 3 a window is 9x9 pixels,
     * giving 81 matrix rows, and only its central block is written. The centre offset of
     * (RegressionWindowSize-1)/2 blocks lands exactly on the middle only for odd sizes.
     */
    int RegressionWindowSize =3;

    /**
     * Each raster is held as a direct ByteBuffer plus one typed view over it; only the view
     * matching the data type is created, and the workers read and write through these views by
     * absolute index, which leaves the buffers' positions unchanged during fusion.
     */
    ByteBuffer PanByteBuf;
    ByteBuffer MxSynthVRTByteBuf[];
    ByteBuffer PanSharpByteBuf[];
    ByteBuffer PanSynthByteBuf;
    ShortBuffer PanShortBuf;
    ShortBuffer MxSynthVRTShortBuf[];
    ShortBuffer PanSharpShortBuf[];
    ShortBuffer PanSynthShortBuf;
    FloatBuffer PanFloatBuf;
    FloatBuffer MxSynthVRTFloatBuf[];
    FloatBuffer PanSharpFloatBuf[];
    FloatBuffer PanSynthFloatBuf;
    /**
     * Band count, size and GDAL data type code of the warped VRT and of the pan raster, set in
     * doInBackground before any worker starts and only read by the workers.
     */
    int MxSynthVRTrasterCount, MxSynthVRTrasterXSize, MxSynthVRTrasterYSize, MxSynthVRTrasterDataType;
    int PanrasterCount, PanrasterXSize, PanrasterYSize, PanrasterDataType;

    /**
     * ComputeBandStats fills RasterMeanAndStdDev with the pan mean and standard deviation, which
     * are only printed.
     */
    double[] RasterMinMax = new double[2];
    double[] RasterMeanAndStdDev = new double[2];
    /**
     * Gates the diagnostic prints; the start and exit messages of both workers print regardless.
     */
    boolean debug_flag = false;
    
    /**
     * Only stores the descriptors and the bar; no file is touched until execute() runs
     * doInBackground.
     */
    public PanSharpBlockSVR( FileDetails OutputPanSharpenGeoTiffFile, FileDetails InputPanGeoTiffFile, FileDetails InputMxGeoTiffFile, JProgressBar ProgressBar) {
        inputPanGeoTiff             = InputPanGeoTiffFile;
        inputMxGeoTiff              = InputMxGeoTiffFile;
        outputPanSharpenGeoTiff     = OutputPanSharpenGeoTiffFile;
        this.ProgressBar 			= ProgressBar;
    }

    /**
     * The steps keep a fixed order: the VRT must exist before it is opened, every buffer and typed
     * view must exist before the segment workers start, and the output may be written only after
     * every worker has finished, because the workers fill the output buffers in place.
     */
    @Override
    public Boolean doInBackground() throws Exception {

        System.out.println("Running PanSharp Thread");

        //Get Start time
        long stTime = System.currentTimeMillis();

        //progress updates are done through publish() interspersed throughout the actual computation task described in doInBackground method.
        //Below code sets the initial ProgressBar value
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The 0..100 range matches the percentages passed to publish below.
                ProgressBar.setMinimum(0);
                ProgressBar.setMaximum(100);
                ProgressBar.setValue(0);
            }
        });

        if(debug_flag) System.out.println("Input Mx GeoTiff Filename = " + inputMxGeoTiff.getAbsoluteFileName());
        if(debug_flag) System.out.println("Input Pan GeoTiff Filename = " + inputPanGeoTiff.getAbsoluteFileName());

        // Takes the extension from the last dot, e.g. ".tif" from "scene.tif"; a name with no dot
        // makes lastIndexOf return -1 and substring throw StringIndexOutOfBoundsException.
        String FileExtension= inputMxGeoTiff.getFileName().substring(inputMxGeoTiff.getFileName().lastIndexOf("."));
        if(debug_flag) System.out.println("File Extension = " + FileExtension);

        // The output goes beside the input: each occurrence of the extension in the absolute path
        // is replaced, so "scene.tif" becomes "scene_SVR.tif".
        outputPanSharpenGeoTiff.setFileName(new String(inputMxGeoTiff.getAbsoluteFileName().replace(FileExtension, "_SVR.tif")));
        if(debug_flag) System.out.println("Output PanSharp GeoTiff Filename = " + outputPanSharpenGeoTiff.getAbsoluteFileName());
        
        /* Deleting Existing output and intermediatory file */
        try {
            // Removes a previous result so Create below starts without an existing file; deletion
            // errors are only printed and the run continues.
            if(outputPanSharpenGeoTiff.getFileObject()!=null){
                if(debug_flag) System.out.println(" Existing Output PanSharp File = " + outputPanSharpenGeoTiff.getFileObject().getAbsolutePath() + "\tFile existing Status = " + outputPanSharpenGeoTiff.getFileObject().exists());
                Files.deleteIfExists(outputPanSharpenGeoTiff.getFileObject().toPath());
                if(outputPanSharpenGeoTiff.getFileObject().exists()) outputPanSharpenGeoTiff.getFileObject().delete();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        /* Warping Mx Raster to have same resolution as Pan */
        String MxSynthVRTfilename = new String(inputMxGeoTiff.getAbsoluteFileName().replace(FileExtension, ".VRT"));
        // The VRT sits next to the input with the extension replaced by ".VRT"; a stale copy is
        // removed first, and deleteOnExit marks it for removal at JVM exit in case the explicit
        // delete at the end is never reached.
        File MxSynthVRTfileobject 	= new File(MxSynthVRTfilename);


        try {
            if(MxSynthVRTfileobject.exists())
            {
                if(debug_flag) System.out.println(" Existing MX VRT File = " + MxSynthVRTfileobject.getAbsolutePath() + "\tFile existing Status = " + MxSynthVRTfileobject.exists());
                Files.deleteIfExists(MxSynthVRTfileobject.toPath());
                if( MxSynthVRTfileobject.exists() ) MxSynthVRTfileobject.delete();
            }            
        } catch (Exception e){
            e.printStackTrace();
        }
        MxSynthVRTfileobject.deleteOnExit();
        // register all the drivers
        gdal.AllRegister();
        // open datasets
        Dataset panDataset = gdal.Open(inputPanGeoTiff.getAbsoluteFileName(), gdalconstConstants.GA_ReadOnly);

        Driver panDriver = panDataset.GetDriver();
        if(debug_flag) System.out.println("Driver: " + panDriver.getShortName() + "/" + panDriver.getLongName());

        // GDAL's geotransform holds the origin x and y at [0] and [3] and the pixel width and
        // height at [1] and [5]; the pan is opened here only to read these and its size, then
        // closed.
        double panGeoTransform[]  = panDataset.GetGeoTransform();
        if(debug_flag) System.out.println("Pixel Size = " + panGeoTransform[1] + " , "+ panGeoTransform[5] );
        if(debug_flag) System.out.println("Origin = " + panGeoTransform[0] + " , "+ panGeoTransform[3] );

        // The pan's lower-right corner; with its origin it gives the -te extent below.
        double panLrX = panGeoTransform[0] + panDataset.getRasterXSize() * panGeoTransform[1];
        // Example: origin (500000, 4200000), pixel 0.5 by -0.5, size 4000x4000 gives a lower-right
        // corner of (502000, 4198000); y decreases because [5] is negative for north-up images.
        double panLrY = panGeoTransform[3] + panDataset.getRasterYSize() * panGeoTransform[5];
        panDataset.delete();


        ArrayList<String> ArgumentsList = new ArrayList<>();

        ArgumentsList.clear();                      // Argument List for GDALWARP
        // The command is launched through cmd.exe /C, so it needs a Windows shell that can find
        // gdalwarp.exe.
        ArgumentsList.add("cmd.exe");
        ArgumentsList.add("/C");

        ArgumentsList.add("gdalwarp.exe");
        ArgumentsList.add("-of");
        ArgumentsList.add("VRT");
        // Both the x and y target resolution take the pan pixel width [1], so the warped grid has
        // square pixels of that width.
        ArgumentsList.add("-tr");
        ArgumentsList.add(Double.toString(panGeoTransform[1]));
        ArgumentsList.add(Double.toString(panGeoTransform[1]));
        // -te takes the pan extent, so the VRT has the pan origin and size.
        ArgumentsList.add("-te");
        // -te expects xmin ymin xmax ymax: pan origin x, lower-right y, lower-right x, origin y.
        ArgumentsList.add(Double.toString(panGeoTransform[0]));
        ArgumentsList.add(Double.toString(panLrY));
        ArgumentsList.add(Double.toString(panLrX));
        ArgumentsList.add(Double.toString(panGeoTransform[3]));
        // Cubic resampling interpolates the coarse bands onto the pan grid instead of copying the
        // nearest pixels.
        ArgumentsList.add("-r");
        ArgumentsList.add("cubic");


        ArgumentsList.add(inputMxGeoTiff.getAbsoluteFileName());
        // With VRT output gdalwarp writes only a small XML description; the resampling itself runs
        // when the bands are read below.
        ArgumentsList.add(MxSynthVRTfilename);


        SwingWorker MxSynthVRT;

        // Runs as its own SwingWorker; this thread spins on isDone() without sleeping until it
        // ends, so the VRT file is complete before gdal.Open reads it.
        MxSynthVRT = new RunModule(ArgumentsList);
        MxSynthVRT.execute();

        while(!MxSynthVRT.isDone());
        if(debug_flag) System.out.println("MX VRT Creation Over");

        // First step, 5%; later steps are 10, then 15 to 25 per band, 30, then 30 to 70 from
        // segment 0, 70, and 80 to 100 while writing.
        publish((new Integer[]{5}));


        // register all the drivers
        gdal.AllRegister();
        // open datasets
        Dataset MxSynthVRTDataset = gdal.Open(MxSynthVRTfilename, gdalconstConstants.GA_ReadOnly);


        Driver MxSynthVRTDriver = MxSynthVRTDataset.GetDriver();
        if(debug_flag) System.out.println("Driver:" + MxSynthVRTDriver.getShortName() + "/" + MxSynthVRTDriver.getLongName());


        // Because the VRT was warped onto the pan extent and resolution, its size matches the
        // pan's; the workers still index each raster with its own width.
        MxSynthVRTrasterCount 		= MxSynthVRTDataset.getRasterCount();
        MxSynthVRTrasterXSize 		= MxSynthVRTDataset.getRasterXSize();
        MxSynthVRTrasterYSize 		= MxSynthVRTDataset.getRasterYSize();
        // The data type comes from band 1 and is applied to every band.
        MxSynthVRTrasterDataType	= MxSynthVRTDataset.GetRasterBand(1).GetRasterDataType();

        Band MxSynthVRTBand[] = new Band[MxSynthVRTrasterCount];
        for(int bandNo=0; bandNo<MxSynthVRTrasterCount; bandNo++)
        {
        	MxSynthVRTBand[bandNo] = MxSynthVRTDataset.GetRasterBand(bandNo+1);
        }

        if(debug_flag) System.out.println("MxSynthVRTDataset details for : " + MxSynthVRTfilename);
        for(int bandNo=0; bandNo<MxSynthVRTrasterCount; bandNo++)
        {
        	if(debug_flag) System.out.println("MxSynthVRTDataset Dataset Details : BAND[" + (bandNo+1) +"] -> " + " WIDTH=" + MxSynthVRTrasterXSize + " HEIGHT=" + MxSynthVRTrasterYSize + " DataType = " + gdal.GetDataTypeName(MxSynthVRTrasterDataType) + " Min = " + RasterMinMax[0] + " Max = " + RasterMinMax[1] );
        }
        // From here on only the first three bands are buffered, fused and written, and the output
        // gets three bands; a VRT with fewer than three bands makes MxSynthVRTBand[bandNo] throw
        // ArrayIndexOutOfBoundsException in the read loop.
        MxSynthVRTrasterCount = 3;

        // register all the drivers
        gdal.AllRegister();
        // open datasets
        panDataset = gdal.Open(inputPanGeoTiff.getAbsoluteFileName(), gdalconstConstants.GA_ReadOnly);

        panDriver = panDataset.GetDriver();
        if(debug_flag) System.out.println("Driver: " + panDriver.getShortName() + "/" + panDriver.getLongName());

        PanrasterCount 		= panDataset.getRasterCount();
        PanrasterXSize 		= panDataset.getRasterXSize();
        PanrasterYSize 		= panDataset.getRasterYSize();
        PanrasterDataType	= panDataset.GetRasterBand(1).GetRasterDataType();
        if (PanrasterDataType == gdalconstConstants.GDT_Int16) PanrasterDataType = gdalconstConstants.GDT_UInt16; // Int16 samples are read as UInt16

        // Only band 1 of the pan is used.
        Band PanBand = panDataset.GetRasterBand(1);

        if(debug_flag) System.out.println("panDataset details for : " + inputPanGeoTiff.getAbsoluteFileName());
        PanBand.ComputeBandStats(RasterMeanAndStdDev);
        if(debug_flag) System.out.println("WIDTH=" + PanrasterXSize + " HEIGHT=" + PanrasterYSize + " DataType = " + gdal.GetDataTypeName(PanrasterDataType) + " Min = " + RasterMinMax[0] + " Max = " + RasterMinMax[1] + " Mean = " + RasterMeanAndStdDev[0] + " StdDev = " + RasterMeanAndStdDev[1]);
        
        int MegaBytes = 1048576;
        if(debug_flag) System.out.println("Maximum available Memory in JVM(MB) = " + (Runtime.getRuntime().maxMemory() / MegaBytes));
        if(debug_flag) System.out.println("Total Memory(MB) = " + (Runtime.getRuntime().totalMemory() / MegaBytes));
        if(debug_flag) System.out.println("Free Memory(MB) = " +  (Runtime.getRuntime().freeMemory() / MegaBytes ));
        if(debug_flag) System.out.println("Used Memory(MB) = " + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / MegaBytes ));


        if(debug_flag) System.out.println("Proceeding in Raster Mode of Block SVR");
        // The byte count is width times height times the GDAL type code; for GDT_UInt16, code 2,
        // that is two bytes per sample, e.g. 4000x4000 gives 32,000,000 bytes. The product is int
        // arithmetic, so sizes past Integer.MAX_VALUE bytes wrap around.
        PanByteBuf = ByteBuffer.allocateDirect(PanrasterXSize*PanrasterYSize*PanrasterDataType);
        // Typed views copy the byte order at the moment they are made, so native order has to be
        // set before asShortBuffer or asFloatBuffer below; GDAL delivers samples in machine order.
        PanByteBuf.order(ByteOrder.nativeOrder());
        if(debug_flag) System.out.println("PanByteBuf capcity = " + PanByteBuf.capacity() + "\t" + "Byte Order = " + PanByteBuf.order().toString());


        this.MxSynthVRTByteBuf = new ByteBuffer[MxSynthVRTrasterCount];
        this.PanSharpByteBuf = new ByteBuffer[MxSynthVRTrasterCount];
        for(int bandNo=0; bandNo<MxSynthVRTrasterCount; bandNo++)
        {
            MxSynthVRTByteBuf[bandNo] = ByteBuffer.allocateDirect(MxSynthVRTrasterXSize * MxSynthVRTrasterYSize * MxSynthVRTrasterDataType);
            MxSynthVRTByteBuf[bandNo].order(ByteOrder.nativeOrder());
            if(debug_flag) System.out.println("MxSynthVRTByteBuf capcity = " + MxSynthVRTByteBuf[bandNo].capacity() + "\t" + "Byte Order = " + MxSynthVRTByteBuf[bandNo].order().toString());
        }

        for(int bandNo=0; bandNo<MxSynthVRTrasterCount; bandNo++)
        {
            // Output buffers have the pan size and type, one per fused band; allocateDirect zeroes
            // them, so any pixel the workers never write stays 0 in the file.
            PanSharpByteBuf[bandNo] = ByteBuffer.allocateDirect(PanrasterXSize*PanrasterYSize*PanrasterDataType);
            PanSharpByteBuf[bandNo].order(ByteOrder.nativeOrder());
            if(debug_flag) System.out.println("PanSharpByteBuf capcity = " + PanSharpByteBuf[bandNo].capacity() + "\t" + "Byte Order = " + PanSharpByteBuf[bandNo].order().toString());
        }

        MxSynthVRTShortBuf = new ShortBuffer[MxSynthVRTrasterCount];
        PanSharpShortBuf = new ShortBuffer[MxSynthVRTrasterCount];
        // Only the pan view matching PanrasterDataType is created below; the other stays null.
        PanShortBuf = null;
        MxSynthVRTFloatBuf = new FloatBuffer[MxSynthVRTrasterCount];
        PanSharpFloatBuf = new FloatBuffer[MxSynthVRTrasterCount];
        PanFloatBuf = null;

        publish((new Integer[]{10}));


        for(int bandNo=0; bandNo<MxSynthVRTrasterCount; bandNo++)
        {
            // put advances the position to the end of the data and flip returns it to 0 with the
            // limit at the data length; the typed views cover only position to limit, so without
            // flip they would be empty.
            MxSynthVRTByteBuf[bandNo].clear();
            MxSynthVRTByteBuf[bandNo].put( MxSynthVRTBand[bandNo].ReadRaster_Direct(0,0, MxSynthVRTrasterXSize, MxSynthVRTrasterYSize, MxSynthVRTrasterDataType) );
            MxSynthVRTByteBuf[bandNo].flip();
            // Bands 1 to 3 move the bar to 15, 20 and 25.
            publish((new Integer[]{10+(5*(bandNo+1))}));
        }


        PanByteBuf.clear();
        PanByteBuf.put( PanBand.ReadRaster_Direct(0,0, PanrasterXSize, PanrasterYSize, PanrasterDataType) );
        PanByteBuf.flip();
        publish((new Integer[]{30}));


        // Type code 4 gets float views and GDT_UInt16 gets short views; GDT_Byte needs none
        // because the workers read the byte buffers directly. Any other code gets no view, and the
        // workers then use 0 for its samples.
        for(int bNo=0; bNo<MxSynthVRTrasterCount; bNo++)
        {
            if(MxSynthVRTrasterDataType==4){
                MxSynthVRTFloatBuf[bNo] = MxSynthVRTByteBuf[bNo].asFloatBuffer();
            }
            else if(MxSynthVRTrasterDataType==gdalconstConstants.GDT_UInt16){
                MxSynthVRTShortBuf[bNo] = MxSynthVRTByteBuf[bNo].asShortBuffer();
            }
            else if(MxSynthVRTrasterDataType==gdalconstConstants.GDT_Byte){

            }
        }

        // The output views follow the pan type, because the output file is created with
        // PanrasterDataType.
        for(int bNo=0; bNo<MxSynthVRTrasterCount; bNo++)
        {
            if(PanrasterDataType==4){
                PanSharpFloatBuf[bNo] = PanSharpByteBuf[bNo].asFloatBuffer();
            }
            else if(PanrasterDataType==gdalconstConstants.GDT_UInt16){
                PanSharpShortBuf[bNo] = PanSharpByteBuf[bNo].asShortBuffer();
            }
            else if(MxSynthVRTrasterDataType==gdalconstConstants.GDT_Byte){

            }
        }

        if(PanrasterDataType==4){
            PanFloatBuf = PanByteBuf.asFloatBuffer();
        }
        else if(PanrasterDataType==gdalconstConstants.GDT_UInt16){
            PanShortBuf = PanByteBuf.asShortBuffer();
        }
        else if(PanrasterDataType==gdalconstConstants.GDT_Byte){

        }



        // Ceiling division: 1000 rows in blocks of 3 give 333 remainder 1, so 334 block rows.
        int VerticalBlocks = MxSynthVRTrasterYSize/RegressionBlockSize;
        if( (MxSynthVRTrasterYSize%RegressionBlockSize)!=0 )
            VerticalBlocks++;

        // Segment k covers block rows from VerticalBlocks*k/8 up to, not including,
        // VerticalBlocks*(k+1)/8; with 334 these are 0-41, 41-83 and so on up to 334, so the
        // ranges are contiguous and cover every block row once.
        int totalSegments = 8;
        boolean threadComletedFlag = false;
        SwingWorker fuseImageSegment[];

        // The eight workers share the buffers without locks: block row v writes only pixel rows
        // 3v+3 to 3v+5, so two segments never write the same output pixel, and the input buffers
        // are only read. Only segment 0 gets the progress flag.
        fuseImageSegment = new FuseImageSegment[totalSegments];
        for(int segNo = 0; segNo< totalSegments; segNo++) {
            if (segNo == 0){
                fuseImageSegment[segNo] = new FuseImageSegment(VerticalBlocks * (segNo) / totalSegments, VerticalBlocks * (segNo + 1) / totalSegments, true);
                fuseImageSegment[segNo].execute();
            }
            else{
                fuseImageSegment[segNo] = new FuseImageSegment(VerticalBlocks * (segNo) / totalSegments, VerticalBlocks * (segNo + 1) / totalSegments, false);
                fuseImageSegment[segNo].execute();
            }
        }

        // Polls all eight every 20 seconds, so completion is noticed up to 20 seconds late; an
        // interrupt during the sleep is printed and polling carries on.
        do{
            threadComletedFlag = fuseImageSegment[0].isDone();

            if(totalSegments>1)
            {
                for(int segNo=1; segNo< totalSegments; segNo++)
                {
                    threadComletedFlag= (threadComletedFlag) && (fuseImageSegment[segNo].isDone());
                }
            }
            try {
                // wait 20 seconds
                Thread.sleep(1000 * 20);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        } while(!threadComletedFlag);
        // get() throws for a segment that failed, so unfused rows are never written out as a result.
        for (int segNo = 0; segNo < totalSegments; segNo++) fuseImageSegment[segNo].get();

        if(PanrasterDataType==4){
            for(int bandNo=0; bandNo<MxSynthVRTrasterCount; bandNo++)
            {
                PanSharpFloatBuf[bandNo].flip();
            }
        }
        else if(PanrasterDataType==gdalconstConstants.GDT_UInt16){
            for(int bandNo=0; bandNo<MxSynthVRTrasterCount; bandNo++)
            {
                PanSharpShortBuf[bandNo].flip();
            }
        }
        else if(PanrasterDataType==gdalconstConstants.GDT_Byte){
            for(int bandNo=0; bandNo<MxSynthVRTrasterCount; bandNo++)
            {
                PanSharpByteBuf[bandNo].flip();
            }
        }



        publish((new Integer[]{70}));



        // GTiff output with pan width, height and type and three bands; PHOTOMETRIC=RGB marks
        // bands 1 to 3 as red, green and blue, and INTERLEAVE=PIXEL stores samples pixel by pixel.
        Driver targetDriver = gdal.GetDriverByName("GTiff");
        String[] params = new String[]{"PHOTOMETRIC=RGB","INTERLEAVE=PIXEL","PROFILE=GeoTIFF"};
        Dataset targetDataset =  targetDriver.Create(outputPanSharpenGeoTiff.getAbsoluteFileName(), PanrasterXSize, PanrasterYSize, MxSynthVRTrasterCount, PanrasterDataType, params );

        // Projection and geotransform come from the pan, the grid on which the output buffers were
        // indexed.
        targetDataset.SetProjection(panDataset.GetProjectionRef());
        targetDataset.SetGeoTransform(panDataset.GetGeoTransform());

        for(int bandNo=0; bandNo<MxSynthVRTrasterCount; bandNo++)
        {
            // Each band's whole buffer goes out in one call; bands 1 to 3 move the bar to 80, 90
            // and 100.
            targetDataset.GetRasterBand(bandNo+1).WriteRaster_Direct(0, 0, PanrasterXSize, PanrasterYSize, PanrasterDataType, PanSharpByteBuf[bandNo].asReadOnlyBuffer());
            targetDataset.FlushCache();
            panDataset.FlushCache();
            publish((new Integer[]{70+(10*(bandNo+1))}));
        }


        //Updating Progress bar
        publish((new Integer[]{100}));

        //cleaning up
        targetDataset.delete();
        // Closing releases GDAL's handles; the VRT dataset is closed before its file is deleted
        // below.
        MxSynthVRTDataset.delete();
        panDataset.delete();


        try {
            if(MxSynthVRTfileobject.exists())
            {
                if(debug_flag) System.out.println(" Existing MX VRT File = " + MxSynthVRTfileobject.getAbsolutePath() + "\tFile existing Status = " + MxSynthVRTfileobject.exists());
                Files.deleteIfExists(MxSynthVRTfileobject.toPath());
                if( MxSynthVRTfileobject.exists() ) MxSynthVRTfileobject.delete();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        long stopTime = System.currentTimeMillis();

        // Whole seconds; integer division truncates, so 59999 ms prints 59.
        if(debug_flag) System.out.println("Total Time Taken for PanSharp = "+ ((stopTime-stTime)/1000) +"\t seconds");
        System.out.println("Exiting PanSharp Thread .....");

        return true;
    }

    /**
     * Opens the file only to find its driver, closes it, then deletes through that driver. It
     * returns true when the deletion succeeded. After Deregister, that format needs AllRegister again
     * before it can be opened.
     */
    public boolean DeleteFileThroughGDAL(String Filename)
    {
       gdal.AllRegister();
       Dataset sourceDataset 	= gdal.Open(Filename, gdalconstConstants.GA_ReadOnly);
       Driver sourceDriver 		= sourceDataset.GetDriver();
       sourceDataset.delete();  // closed first, so no open handle keeps the file from being deleted
       // Deleting through the driver lets GDAL remove every file that belongs to the dataset, not
       // only the named one.
       int status = sourceDriver.Delete(Filename);
       if(debug_flag) System.out.println("File Deletion Through GDAL : Fileanme = " + Filename + "\t Status = " + status);
       
       sourceDriver.Deregister();
       return status == gdalconstConstants.CE_None;
    }
    
    /**
     * SwingWorker may merge several publish calls into one process call, so only the last value in
     * the list is shown; process already runs on the event dispatch thread, and invokeLater defers
     * the update to a later event.
     */
    @Override
    protected void process(List<Integer> Values) {
        // get the most recent update from Values

        int mostRecentValue = Values.get(Values.size() - 1);

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ProgressBar.setValue(mostRecentValue);
            }
        });

    }

    /**
     * Runs on the event dispatch thread after doInBackground ends, so get() returns at once; a
     * failure inside doInBackground arrives as ExecutionException and is only printed here.
     */
    @Override
    protected void done() {
        if (isCancelled()) {
            if(debug_flag) System.out.println( "PanSharp Experiment session cancelled by user. Closing Session...");

        } else {
            try {
                Boolean status = get();

                if(debug_flag) {
                    System.out.println( "PanSharp Completed with status: " + status);
                }

            } catch (InterruptedException e) {
                // This is thrown if the thread's interrupted.
                e.printStackTrace();
                if(debug_flag) System.out.println( "PanSharp FAILED - InterruptedException");

            } catch (ExecutionException e) {
                // This is thrown if we throw an exception
                // from doInBackground.
                e.printStackTrace();
                if(debug_flag) 	System.out.println( "PanSharp FAILED - ExecutionException");
            }
            if(debug_flag)  System.out.println( "PanSharp Experiment session ended.");
        }
    }
    
  /**
   * Background worker for the block rows StartVerticalBlock up to EndVerticalBlock; it reads the
   * outer instance's input buffers, writes only its own pixel rows of the outer output buffers,
   * and publishes progress only when ProgressFlag is set.
   */
  public class FuseImageSegment extends SwingWorker<Boolean, Integer>
  {
     /**
      * Half-open range of block rows; with block size 3, block row v starts at pixel row 3v.
      */
     int StartVerticalBlock, EndVerticalBlock;
     boolean ProgressFlag = false;
     /**
      * Singular values at or below this threshold count as zero in getCoefficientMatrix; the value
      * is exactly 2 to the power -23.
      */
     double FLT_EPSILON = 1.1920928955078125e-07;
    public FuseImageSegment(int StartVerticalBlockNo, int EndVerticalBlockNo, boolean progressFlag)
    {
        StartVerticalBlock  = StartVerticalBlockNo;
        EndVerticalBlock    = EndVerticalBlockNo;
        ProgressFlag = progressFlag;
    }

    /**
     * For each block row and horizontal window position it fills an 81x3 band matrix and an 81x1
     * pan vector from the 9x9 window, solves for three band weights, and rewrites the window's
     * central 3x3 block; solver failures are logged and the block skipped, and true is returned
     * once the loops end.
     */
    @Override
    public Boolean doInBackground() {

        System.out.println("Running FuseImageSegment Thread");

        long stTime = System.currentTimeMillis();

        // Holds the current pixel's three band values between reading and the ratio step; each
        // worker has its own array.
        double[] MxPixelValue = new double[MxSynthVRTrasterCount];
        int MxSynthVRTstartPixel = 0, MxSynthVRTendPixel = 0;
        int PanstartPixel = 0, PanendPixel = 0;

        // Ceiling division as for block rows; width 1000 gives 334 horizontal blocks.
        int HorizantalBlocks = MxSynthVRTrasterXSize/RegressionBlockSize;
        if((MxSynthVRTrasterXSize%RegressionBlockSize)!=0)
            HorizantalBlocks++;

        //Initializing Matrices and their values
        Matrix MxMatrix 	    	= new Matrix ((int)(Math.pow(RegressionBlockSize,2) * Math.pow(RegressionWindowSize,2)), MxSynthVRTrasterCount);
        Matrix PanMatrix    		= new Matrix ((int)(Math.pow(RegressionBlockSize,2) * Math.pow(RegressionWindowSize,2)), 1);
        Matrix PhyMatrix    		= new Matrix (MxSynthVRTrasterCount, 1);
        double[][]  PhyConst 		= new double[MxSynthVRTrasterCount][1];

        for(int verticalBlock=StartVerticalBlock; verticalBlock< EndVerticalBlock; verticalBlock++) {

            // Segment 0 reports every 20 block rows, mapping its share onto 30..70; e.g. with 41
            // rows, at row 20 (int)(40*20/41.0) = 19, so 49 is published.
            if(((verticalBlock - StartVerticalBlock)%20)==0)
            {

                if(debug_flag) System.out.println("VerticalBlock No = "+ verticalBlock);
                if(ProgressFlag) publish( (new Integer[]{30+ (int)(40*(verticalBlock - StartVerticalBlock) / (double)(EndVerticalBlock-StartVerticalBlock))}));
            }

            // Positions stop RegressionWindowSize blocks short of the right edge, so each window
            // ends inside the image; 334 horizontal blocks give positions 0 to 330, the last
            // window covering columns 990 to 998. Central blocks start one block in, so pixel
            // columns 0 to 2, and likewise pixel rows 0 to 2, are never written.
            for (int horizantalBlock = 0; horizantalBlock < HorizantalBlocks - RegressionWindowSize; horizantalBlock++) {


                int rowNo = 0;

                // Scans the window's 9 pixel rows; each contributes 9 consecutive pixels, so rowNo
                // runs from 0 to 80 in row-major window order.
                for (int blockScanNo = 0; blockScanNo < RegressionWindowSize * RegressionBlockSize; blockScanNo++) {
                    // Row-major index: pixel row times raster width plus column; e.g. block row 2,
                    // scan row 4, position 1, width 1000 gives (6+4)*1000 + 3 = 10003.
                    MxSynthVRTstartPixel = (verticalBlock * RegressionBlockSize + blockScanNo) * MxSynthVRTrasterXSize + (horizantalBlock * RegressionBlockSize);
                    MxSynthVRTendPixel = MxSynthVRTstartPixel + RegressionWindowSize * RegressionBlockSize - 1;

                    PanstartPixel = (verticalBlock * RegressionBlockSize + blockScanNo) * PanrasterXSize + (horizantalBlock * RegressionBlockSize);
                    PanendPixel = PanstartPixel + RegressionWindowSize * RegressionBlockSize - 1;

                    // Stops scanning once the last pixel of this window row would lie past the end
                    // of either raster, which happens for windows reaching below the bottom edge.
                    if ((PanendPixel >= PanrasterXSize * PanrasterYSize) || (MxSynthVRTendPixel >= MxSynthVRTrasterXSize * MxSynthVRTrasterYSize))
                        break;

                    int MxSynthVRTblockPixelNo = MxSynthVRTstartPixel;
                    int PanblockPixelNo = PanstartPixel;

                    int blockPixelNo = 0;
                    while (blockPixelNo < RegressionWindowSize * RegressionBlockSize) {

                        for (int bandNo = 0; bandNo < MxSynthVRTrasterCount; bandNo++) {
                            if (MxSynthVRTrasterDataType == 4) {
                                MxMatrix.set(rowNo, bandNo, MxSynthVRTFloatBuf[bandNo].get(MxSynthVRTblockPixelNo));
                            } else if (MxSynthVRTrasterDataType == gdalconstConstants.GDT_UInt16) {
                                // Masking with 0xFFFF reads the stored short as unsigned, so a
                                // stored -1 becomes 65535.
                                MxMatrix.set(rowNo, bandNo, (MxSynthVRTShortBuf[bandNo].get(MxSynthVRTblockPixelNo) & 0xFFFF));
                            } else if (MxSynthVRTrasterDataType == gdalconstConstants.GDT_Byte) {
                                MxMatrix.set(rowNo, bandNo, MxSynthVRTByteBuf[bandNo].get(MxSynthVRTblockPixelNo));
                            } else {
                                MxMatrix.set(rowNo, bandNo, 0);
                            }
                        }

                        if (PanrasterDataType == 4) {
                            PanMatrix.set(rowNo, 0, PanFloatBuf.get(PanblockPixelNo));
                        } else if (PanrasterDataType == gdalconstConstants.GDT_UInt16) {
                            PanMatrix.set(rowNo, 0, (PanShortBuf.get(PanblockPixelNo) & 0xFFFF));
                        } else if (PanrasterDataType == gdalconstConstants.GDT_Byte) {
                            PanMatrix.set(rowNo, 0, PanByteBuf.get(PanblockPixelNo));
                        } else {
                            PanMatrix.set(rowNo, 0, 0);
                        }

                        rowNo++;
                        blockPixelNo++;
                        MxSynthVRTblockPixelNo++;
                        PanblockPixelNo++;

                    }
                }

                // Jama's solve uses QR least squares for this non-square 81x3 system and throws
                // when the band columns are rank deficient, e.g. two bands equal over all 81
                // pixels; the SVD-based getCoefficientMatrix is then tried, and if it throws as
                // well, continue skips the block and its central pixels keep their previous
                // values.
                try {
                    PhyMatrix = MxMatrix.solve(PanMatrix);
                } catch (Exception e) {
                    try {
                        PhyMatrix = getCoefficientMatrix(MxMatrix, PanMatrix);
                    } catch (Exception e2) {
                        System.out.println("Matrix Solution for Block(V,H) = (" + verticalBlock + " , " + horizantalBlock + ") Failed 2nd time even after using SVD");
                        continue;
                    }
                }


                // PhyConst[b][0] is the weight of band b in the synthetic pan.
                PhyConst = PhyMatrix.getArray();

                // Only the central block is written: with both sizes 3 the scan covers window rows
                // 3 to 5, so block row v writes pixel rows 3v+3 to 3v+5.
                for (int blockScanNo = ((RegressionWindowSize - 1) / 2) * RegressionBlockSize; blockScanNo < (((RegressionWindowSize - 1) / 2) + 1) * RegressionBlockSize; blockScanNo++) {
                    // Adds one block of horizontal offset to reach the central block; e.g. block
                    // row 2, position 1 writes pixel row 9 onward at columns 6 to 8.
                    MxSynthVRTstartPixel = (verticalBlock * RegressionBlockSize + blockScanNo) * MxSynthVRTrasterXSize + (horizantalBlock * RegressionBlockSize) + ((RegressionWindowSize - 1) / 2) * RegressionBlockSize;
                    MxSynthVRTendPixel = MxSynthVRTstartPixel + RegressionBlockSize - 1;

                    PanstartPixel = (verticalBlock * RegressionBlockSize + blockScanNo) * PanrasterXSize + (horizantalBlock * RegressionBlockSize) + ((RegressionWindowSize - 1) / 2) * RegressionBlockSize;
                    PanendPixel = PanstartPixel + RegressionBlockSize - 1;

                    if ((PanendPixel >= PanrasterXSize * PanrasterYSize) || (MxSynthVRTendPixel >= MxSynthVRTrasterXSize * MxSynthVRTrasterYSize))
                        break;

                    int MxSynthVRTblockPixelNo = MxSynthVRTstartPixel;
                    int PanblockPixelNo = PanstartPixel;

                    // Only counts the 3 pixels of the central row; the pixel indices already
                    // include the centre offset.
                    int blockPixelNo = ((RegressionWindowSize - 1) / 2) * RegressionBlockSize;

                    while (blockPixelNo < (((RegressionWindowSize - 1) / 2) + 1) * RegressionBlockSize) {
                        double PanPixelValue;
                        if (PanrasterDataType == 4) {
                            PanPixelValue = PanFloatBuf.get(PanblockPixelNo);
                        } else if (PanrasterDataType == gdalconstConstants.GDT_UInt16) {
                            PanPixelValue = (PanShortBuf.get(PanblockPixelNo) & 0xFFFF);
                        } else if (PanrasterDataType == gdalconstConstants.GDT_Byte) {
                            PanPixelValue = PanByteBuf.get(PanblockPixelNo);
                        } else {
                            PanPixelValue = 0;
                        }

                        // pixels with no Pan value are left untouched
                        if (PanPixelValue != 0) {

                            for (int bandNo = 0; bandNo < MxSynthVRTrasterCount; bandNo++) {
                                if (MxSynthVRTrasterDataType == 4) {
                                    MxPixelValue[bandNo] = MxSynthVRTFloatBuf[bandNo].get(MxSynthVRTblockPixelNo);
                                } else if (MxSynthVRTrasterDataType == gdalconstConstants.GDT_UInt16) {
                                    MxPixelValue[bandNo] = (MxSynthVRTShortBuf[bandNo].get(MxSynthVRTblockPixelNo) & 0xFFFF);
                                } else if (MxSynthVRTrasterDataType == gdalconstConstants.GDT_Byte) {
                                    MxPixelValue[bandNo] = MxSynthVRTByteBuf[bandNo].get(MxSynthVRTblockPixelNo);
                                } else {
                                    MxPixelValue[bandNo] = 0;
                                }
                            }

                            // The synthetic pan is the fitted mix; weights 0.3, 0.3, 0.4 and band
                            // values 100, 200, 300 give 30 + 60 + 120 = 210.
                            double PanSyntheticPixelValue = 0;
                            for (int bandNo = 0; bandNo < MxSynthVRTrasterCount; bandNo++) {
                                PanSyntheticPixelValue += PhyConst[bandNo][0] * MxPixelValue[bandNo];
                            }

                            // A non-positive fit is replaced by the pan value itself, which makes
                            // the ratio 1 so the pixel keeps its warped band values, and keeps the
                            // division below away from zero.
                            if(PanSyntheticPixelValue < 0)
                            {
                                if(debug_flag) System.out.println("PanSyntheticPixelValue < 0 -> " + PanSyntheticPixelValue +"\t Replacing PanSynth with PAN");
                                PanSyntheticPixelValue = PanPixelValue;
                            }
                            else if(PanSyntheticPixelValue==0)
                            {
                                if(debug_flag) System.out.println("PanSyntheticPixelValue = 0 -> Devide By Zero condition arised. Replacing PanSynth with PAN ");
                                PanSyntheticPixelValue = PanPixelValue;
                            }

                            // With real pan 420 and synthetic 210 the ratio is 2, so band values
                            // 100, 200, 300 become 200, 400, 600: the bands keep their proportions
                            // while brightness follows the pan.
                            if (PanSyntheticPixelValue>0) {
                                for (int bandNo = 0; bandNo < MxSynthVRTrasterCount; bandNo++) {
                                    if (PanrasterDataType == 4) {
                                        PanSharpFloatBuf[bandNo].put(PanblockPixelNo, (float) (PanPixelValue / PanSyntheticPixelValue * MxPixelValue[bandNo]));
                                    } else if (PanrasterDataType == gdalconstConstants.GDT_UInt16) {
                                        // The casts to short and byte truncate toward zero; a
                                        // short result above 65535 is held at 65535, and byte
                                        // results outside the type's range wrap.
                                        PanSharpShortBuf[bandNo].put(PanblockPixelNo, (short) Math.min(PanPixelValue / PanSyntheticPixelValue * MxPixelValue[bandNo], 65535));
                                    } else if (PanrasterDataType == gdalconstConstants.GDT_Byte) {
                                        PanSharpByteBuf[bandNo].put(PanblockPixelNo, (byte) (PanPixelValue / PanSyntheticPixelValue * MxPixelValue[bandNo]));
                                    }
                                }
                            }
                            else {
                                // Reached only when the replacement is still not positive, which
                                // needs a negative pan sample; all three bands are then set to 0.
                                for (int bandNo = 0; bandNo < MxSynthVRTrasterCount; bandNo++) {
                                    if (PanrasterDataType == 4) {
                                        PanSharpFloatBuf[bandNo].put(PanblockPixelNo, (float) 0);
                                    } else if (PanrasterDataType == gdalconstConstants.GDT_UInt16) {
                                        PanSharpShortBuf[bandNo].put(PanblockPixelNo, (short) 0);
                                    } else if (PanrasterDataType == gdalconstConstants.GDT_Byte) {
                                        PanSharpByteBuf[bandNo].put(PanblockPixelNo, (byte) 0 );
                                    }
                                }
                            }
                        }
                        blockPixelNo++;
                        MxSynthVRTblockPixelNo++;
                        PanblockPixelNo++;
                    }
                }
            }
        }
        long stopTime = System.currentTimeMillis();
        if(debug_flag) System.out.println("Total Time Taken for ImageFusionthread = "+ ((stopTime-stTime)/1000) +"\t seconds");
        System.out.println("Exiting ImageFusionthread .....");
        return true;

    }

    /**
     * Least-squares weights from the normal equations (M^T W^2 M) C = M^T W^2 F, solved through a
     * pseudo-inverse so rank-deficient systems still yield weights. W is the identity, so the fit
     * is unweighted; the inputs are copied before use.
     */
    public Matrix getCoefficientMatrix(Matrix MxMatrix, Matrix PanMatrix){
        Matrix M    = MxMatrix.copy();
        Matrix F    = PanMatrix.copy();
        Matrix W    = Matrix.identity(M.getRowDimension(), M.getRowDimension());
        Matrix W2   = W.times(W);
        Matrix MT   = M.transpose();
        // TEMP is square with side equal to the band count, 3x3 here.
        Matrix TEMP = MT.times(W2).times(M);

        SingularValueDecomposition svd = TEMP.svd();
        Matrix U = svd.getU();
        Matrix V = svd.getV();
        Matrix D = svd.getS();
        double diag_value = 0;

        // Inverts singular values above FLT_EPSILON and zeroes the rest; e.g. 500, 2 and 1e-9
        // become 0.002, 0.5 and 0, dropping the direction the window's data cannot determine.
        for(int i=0; i<D.getColumnDimension(); i++){
            diag_value = D.get(i, i);
            if(diag_value>FLT_EPSILON) D.set(i,i, 1.0/diag_value);
            else D.set(i, i,0);
        }

        // V D U^T, with D holding the inverted values, is the pseudo-inverse of TEMP.
        Matrix IM=V.times(D).times(U.transpose());
        // The result is 3x1, one weight per band, the same shape solve returns.
        Matrix C= IM.times(MT).times(W2).times(F);
        return C;
    }

    /**
     * Only segment 0 publishes, so only its process call moves the bar; as in the outer class, the
     * last value of the batch is shown.
     */
    @Override
    protected void process(List<Integer> Values) {
        // get the most recent update from Values

        int mostRecentValue = Values.get(Values.size() - 1);

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ProgressBar.setValue(mostRecentValue);
            }
        });

    }

    /**
     * This worker's failures are printed here; the outer task's get() loop rethrows them as
     * ExecutionException.
     */
    @Override
    protected void done() {
        if (isCancelled()) {
            if(debug_flag) System.out.println( "ImageFusionthread Experiment session cancelled by user. Closing Session...");

        } else {
            try {
                Boolean status = get();

                if(debug_flag) {
                    System.out.println( "ImageFusionthread Completed with status: " + status);
                }

            } catch (InterruptedException e) {
                // This is thrown if the thread's interrupted.
                e.printStackTrace();
                if(debug_flag) System.out.println( "ImageFusionthread FAILED - InterruptedException");

            } catch (ExecutionException e) {
                // This is thrown if we throw an exception
                // from doInBackground.
                e.printStackTrace();
                if(debug_flag) 	System.out.println( "ImageFusionthread FAILED - ExecutionException");
            }
            if(debug_flag)  System.out.println( "ImageFusionthread Experiment session ended.");
        }
    }
  }


    /**
     * getSize and createKernelData use the same radius ceil(4*sigma), so getSize gives the side
     * length of the square array createKernelData returns.
     */
    public class GaussianKernel {

        public int getSize(float sigma) {
            // kernel extends four standard deviations on each side of the centre
            int radius = (int) Math.ceil(4*sigma);
            // e.g. sigma 1.5: radius ceil(6) = 6, size 13.
            return 2*radius+1;
        }

        /**
         * Create a normalized 2-dimensional Gaussian kernel, stored row by row.
         *
         * @param sigma Standard deviation
         * @return kernel values of a (2*ceil(4*sigma)+1) square window, summing to 1
         */
        public float[] createKernelData(final float sigma ) {
            final int n = (int) Math.ceil(4*sigma);            // kernel radius
            int size = 2*n+1;        // kernel size
            final float[] data = new float[size * size];

            // s is twice the variance, the Gaussian denominator; each weight is exp(-(x^2+y^2)/s).
            final double s = 2.0 * sigma * sigma;

            float norm = 0.0f;
            int i = 0;
            for (int y = -n; y <= n; y++) {
                for (int x = -n; x <= n; x++) {
                    double r = Math.sqrt(x * x + y * y);
                    // The centre weight is exp(0) = 1 before normalisation; r is squared back, so
                    // the square root does not change the value.
                    data[i] = (float) (Math.exp(-(r * r) / s));
                    norm += data[i];
                    i++;
                }
            }

            // Dividing by the float sum makes the weights add up to 1, within float rounding, so
            // convolving keeps mean brightness; e.g. sigma 0.5 gives n = 2 and 25 weights.
            for(i =0; i<size*size; i++) {
                data[i] /= norm;
            }
            return data;
        }
    }
}
