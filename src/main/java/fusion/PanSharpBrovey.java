package fusion;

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
 * Brovey pan-sharpening worker. It resamples the MX image to pan resolution via a VRT, fuses 3
 * bands against pan band 1 in 8 parallel row segments, and writes a 3-band GeoTIFF named after the
 * MX input.
 */
public class PanSharpBrovey extends SwingWorker<Boolean,Integer> 
{
	//Input/output files and progress bar
   FileDetails inputMxGeoTiff;
   FileDetails inputPanGeoTiff;
   FileDetails outputPanSharpenGeoTiff;
   JProgressBar ProgressBar;
   
   /* Data Members */
   ByteBuffer PanByteBuf;
   ByteBuffer[] MxSynthVRTByteBuf;		//To store ByteBuffer corresponding to MultiSpectral Bands
   ByteBuffer[] PanSharpByteBuf;		//To store ByteBuffer corresponding to Resultant PanSharpened Bands
   
   ShortBuffer PanShortBuf;
   ShortBuffer[] MxSynthVRTShortBuf;	//To store ShortBuffer corresponding to MultiSpectral Bands
   ShortBuffer[] PanSharpShortBuf;		//To store ShortBuffer corresponding to Resultant PanSharpened Bands
   
   FloatBuffer PanFloatBuf;
   FloatBuffer[] MxSynthVRTFloatBuf;	//To store FloatBuffer corresponding to MultiSpectral Bands
   FloatBuffer[] PanSharpFloatBuf;		//To store FloatBuffer corresponding to Resultant PanSharpened Bands
   
   int MxSynthVRTrasterCount;			//To store Number of Raster Bands in MX VRT DataSet
   int MxSynthVRTrasterXSize;			//To store Raster Width of MX VRT DataSet
   int MxSynthVRTrasterYSize;			//To store Raster Height of MX VRT DataSet
   int MxSynthVRTrasterDataType;		//To store Raster DataType of MX VRT DataSet
   
   int PanrasterCount;					//To store Number of Raster Bands in Pan DataSet
   int PanrasterXSize;					//To store Raster Width of Pan DataSet
   int PanrasterYSize;					//To store Raster Height of Pan DataSet
   int PanrasterDataType;				//To store Raster DataType of Pan DataSet
   
   double[] RasterMinMax = new double[2];
   double[] RasterMeanAndStdDev = new double[2];
   
   /**
    * Gates diagnostic printing only.
    */
   boolean debug_flag = false;

   /* Constructors */
   public PanSharpBrovey(FileDetails OutputPanSharpenGeoTiffFile, FileDetails InputPanGeoTiffFile, FileDetails InputMxGeoTiffFile, JProgressBar progressBar) 
   {
      inputPanGeoTiff = InputPanGeoTiffFile;
      inputMxGeoTiff = InputMxGeoTiffFile;
      outputPanSharpenGeoTiff = OutputPanSharpenGeoTiffFile;
      this.ProgressBar = progressBar;
   }
   
   /**
    * Returns true on every path that ends. An exception thrown here reaches done() as an
    * ExecutionException.
    */
   @Override
   public Boolean doInBackground() throws Exception 
   {
	   System.out.println("Running PanSharp Thread");
	   
	   long stTime, stopTime;
	   
	   stTime = System.currentTimeMillis();
	   
	   SwingUtilities.invokeLater(new Runnable() 
	   {
		   @Override
		   public void run() 
	       {
			   ProgressBar.setMinimum(0);
			   ProgressBar.setMaximum(100);
	           ProgressBar.setValue(0);
	       }
	   });

	   if(debug_flag)
		   System.out.println("Input Mx GeoTiff Filename = " + inputMxGeoTiff.getAbsoluteFileName());	
	   
	   if(debug_flag)         
		   System.out.println("Input Pan GeoTiff Filename = " + inputPanGeoTiff.getAbsoluteFileName());

	   //Get the file extension
	   String fileExtension = inputMxGeoTiff.getFileName().substring(inputMxGeoTiff.getFileName().lastIndexOf("."));
	   
	   if(debug_flag)
		   System.out.println("File Extension = "+ fileExtension);
		
	   // Example: "scene.tif" becomes "scene-PS-BSVR.tif". String.replace swaps every occurrence
	   // of the extension in the absolute path, not only the last one.
	   outputPanSharpenGeoTiff.setFileName(new String(inputMxGeoTiff.getAbsoluteFileName().replace(fileExtension, "-PS-BSVR.tif")));
	   
	   
	   if(debug_flag)
		   System.out.println("Output PanSharp GeoTiff Filename = " + outputPanSharpenGeoTiff.getAbsoluteFileName());

	   try 
	   {
		   //If the Output PanSharp file already exists, then delete it
		   if(outputPanSharpenGeoTiff.getFileObject()!= null)
		   {
			   if(debug_flag)
				   System.out.println(" Existing Output PanSharp File = "+outputPanSharpenGeoTiff.getFileObject().getAbsolutePath() + "\tFile existing Status = "+outputPanSharpenGeoTiff.getFileObject().exists());
		      
			   // deleteIfExists is tried first, with File.delete as a second attempt. Failures are
			   // only printed, and processing continues.
			   Files.deleteIfExists(outputPanSharpenGeoTiff.getFileObject().toPath());
		      
			   if(outputPanSharpenGeoTiff.getFileObject().exists())
		    	   outputPanSharpenGeoTiff.getFileObject().delete();   //To delete a file immediately using File object
		   }
	   } catch (Exception e) 
	   {
		   e.printStackTrace();
	   }
	   
		//Create File Name for Synthesized MX VRT file
		String MxSynthVRTfilename = new String(inputMxGeoTiff.getAbsoluteFileName().replace(fileExtension, ".VRT"));
		
		File MxSynthVRTfileobject = new File(MxSynthVRTfilename);
				   
		try 
		{
				//If the Output MX VRT file already exists, then delete it
				if(MxSynthVRTfileobject.exists())
				{
					if(debug_flag)
						System.out.println(" Existing MX VRT File = "+MxSynthVRTfileobject.getAbsolutePath() + "\tFile existing Status = "+MxSynthVRTfileobject.exists());
			      
					Files.deleteIfExists(MxSynthVRTfileobject.toPath());
			      
					if(MxSynthVRTfileobject.exists())
						MxSynthVRTfileobject.delete();   //To delete a file immediately using File object
				}
		   } catch (Exception e) 
		   {
			   e.printStackTrace();
		   }
		
		// Mark the MX VRT file for deletion on exit
		MxSynthVRTfileobject.deleteOnExit();
		
       //Register all Drivers for GDAL
		gdal.AllRegister();

	   /* Open Pan File (implemented through JNI) */
		Dataset panDataset = gdal.Open(inputPanGeoTiff.getAbsoluteFileName(), gdalconstConstants.GA_ReadOnly);
		
		Driver panDriver = panDataset.GetDriver();

	   if(debug_flag)
	   {         
		   System.out.println("Driver: " + panDriver.getShortName() + "/" + panDriver.getLongName());
	   }
	    
	   /* Get the geotransform of Pan Image */
	   double[] panGeoTransform = panDataset.GetGeoTransform();
		
	   if(debug_flag)
	   {	         
		   System.out.println("Pixel Size = " + panGeoTransform[1] + " , " + panGeoTransform[5]);
	   }
	   
	   if(debug_flag)
	   {
		   System.out.println("Origin = " + panGeoTransform[0] + " , " + panGeoTransform[3]);
	   }
		
	   // The pan's lower-right corner; with its origin it gives the -te extent below.
	   double panLrX = panGeoTransform[0] + panDataset.getRasterXSize() * panGeoTransform[1];
	   double panLrY = panGeoTransform[3] + panDataset.getRasterYSize() * panGeoTransform[5];
	   // Only the geotransform and extent are needed here. The pan file is reopened below for its pixels.
	   panDataset.delete();
		    
	   ArrayList<String> ArgumentsList = new ArrayList<String>();
			
	   //To Resample the Mx XS image to the same resolution as Pan 
	   ArgumentsList.clear();
	   // Runs gdalwarp.exe through the Windows shell. It writes a cubic-resampled VRT of the MX
	   // image at pan resolution.
	   ArgumentsList.add("cmd.exe");
	   ArgumentsList.add("/C");
	   ArgumentsList.add("gdalwarp.exe");
	   ArgumentsList.add("-of");
	   ArgumentsList.add("VRT");
	   ArgumentsList.add("-tr");
	   // -tr takes positive sizes, and the pan pixel width is passed for both axes, so the
	   // resampled pixels are square at the pan's width.
	   ArgumentsList.add(Double.toString(panGeoTransform[1]));
	   ArgumentsList.add(Double.toString(panGeoTransform[1]));
	   // -te takes the pan extent, so the VRT has the pan origin and size.
	   ArgumentsList.add("-te");
	   ArgumentsList.add(Double.toString(panGeoTransform[0]));
	   ArgumentsList.add(Double.toString(panLrY));
	   ArgumentsList.add(Double.toString(panLrX));
	   ArgumentsList.add(Double.toString(panGeoTransform[3]));
	   ArgumentsList.add("-r");
	   ArgumentsList.add("cubic");
	   ArgumentsList.add(inputMxGeoTiff.getAbsoluteFileName());
	   ArgumentsList.add(MxSynthVRTfilename);
	   
	   
	   SwingWorker MxSynthVRT = new RunModule(ArgumentsList);
	   
	   MxSynthVRT.execute();  //Launches new Thread for the resampling
	   
	   // The VRT must be complete before it is opened below.
	   while(!MxSynthVRT.isDone()){} //Wait until this thread completes
	   
	   if(debug_flag)
	       System.out.println("MX VRT Creation Over");       
	
	   // Progress steps are 5 after resampling, 10 after allocation, 15–25 per MX band read, 30
	   // after the pan read, 30–70 from segment 0, then 80, 90, 100 per band written.
	   publish(5);
	   
	   /* Open MX VRT File (implemented through JNI) */
	   //Register all Drivers for GDAL
	   gdal.AllRegister();
	    
	   Dataset MxSynthVRTDataset = gdal.Open(MxSynthVRTfilename, gdalconstConstants.GA_ReadOnly);
	    
	   Driver MxSynthVRTDriver = MxSynthVRTDataset.GetDriver();

	   if(debug_flag)
		   System.out.println("Driver:" + MxSynthVRTDriver.getShortName() + "/" + MxSynthVRTDriver.getLongName());

	   /* Get Raster Count, Width, Height, Data Type for MX Input File */
	   MxSynthVRTrasterCount = MxSynthVRTDataset.getRasterCount();
	   MxSynthVRTrasterXSize =  MxSynthVRTDataset.getRasterXSize();
	   MxSynthVRTrasterYSize = MxSynthVRTDataset.getRasterYSize();
	   // Every band is read with band 1's type, so all MX bands must share it.
	   MxSynthVRTrasterDataType = MxSynthVRTDataset.GetRasterBand(1).GetRasterDataType();
		
	   Band[] MxSynthVRTBand = new Band[MxSynthVRTrasterCount];
		
	   /* Get MX VRT Band Data */
	   for (int bandNo = 0; bandNo < MxSynthVRTrasterCount; bandNo++) 
	   {
		   MxSynthVRTBand[bandNo] = MxSynthVRTDataset.GetRasterBand(bandNo+1);
	   }

	   if(debug_flag)
	       System.out.println("MxSynthVRTDataset details for : "+ MxSynthVRTfilename);

	   /* Print details for MX VRT File */
	   for (int bandNo = 0; bandNo < MxSynthVRTrasterCount; bandNo++) 
	   {
         	if(debug_flag)
        		System.out.println("MxSynthVRTDataset Dataset Details : BAND["+(bandNo+1)+"] -> "
        							+ " WIDTH="+MxSynthVRTrasterXSize
        							+ " HEIGHT=" +MxSynthVRTrasterYSize
        							+ " DataType = "+gdal.GetDataTypeName(MxSynthVRTrasterDataType)
        							+ " Min = "+ RasterMinMax[0]
        							+ " Max = "+ RasterMinMax[1]);
	   }
		
	   // The band array above keeps all bands, but only the first 3 are read, fused and written. A
	   // VRT with fewer than 3 bands fails on the array index below.
	   MxSynthVRTrasterCount = 3; //Use only the first 3 bands of the MX VRT file
	    
	   //Register all Drivers for GDAL
	   gdal.AllRegister();
	    
	   /* Open Pan File (implemented through JNI) */
	   panDataset = gdal.Open(inputPanGeoTiff.getAbsoluteFileName(), gdalconstConstants.GA_ReadOnly);
	    
	   panDriver = panDataset.GetDriver();

	   if(debug_flag)
		   System.out.println("Driver: " + panDriver.getShortName() +"/" + panDriver.getLongName());
	    
	   /* Get Raster Count, Width, Height, Data Type for Pan Input File */
	   PanrasterCount = panDataset.getRasterCount();
	   PanrasterXSize =  panDataset.getRasterXSize();
	   PanrasterYSize = panDataset.getRasterYSize();
	   PanrasterDataType = panDataset.GetRasterBand(1).GetRasterDataType();
	   if (PanrasterDataType == gdalconstConstants.GDT_Int16) PanrasterDataType = gdalconstConstants.GDT_UInt16; // Int16 samples are read as UInt16

	   /* Get the Band Details for Input Pan Image */
		
	   Band PanBand = panDataset.GetRasterBand(1);

	   if(debug_flag)
		   System.out.println("panDataset details for : "+ inputPanGeoTiff.getAbsoluteFileName());

	   /* Compute Statistics using JNI */
	   PanBand.ComputeBandStats(RasterMeanAndStdDev);
	    
	   if(debug_flag)
		   System.out.println("WIDTH="+PanrasterXSize
     			+ " HEIGHT=" +PanrasterYSize
			    + " DataType = "+gdal.GetDataTypeName(PanrasterDataType)
 	  	  	    + " Min = "+ RasterMinMax[0]
  	  	        + " Max = "+ RasterMinMax[1]
	  	  	    + " Mean = "+ RasterMeanAndStdDev[0]
			    + " StdDev = " + RasterMeanAndStdDev[1]);

	   	/* Print the Available Memory on JVM */
	   int MegaBytes = 1024*1024;
	    
	   if(debug_flag)
	   {
		   System.out.println("Maximum available Memory in JVM(MB) = " + (Runtime.getRuntime().maxMemory()/MegaBytes));
		   System.out.println("Total Memory(MB) = " + (Runtime.getRuntime().totalMemory()/MegaBytes));
		   System.out.println("Free Memory(MB) = " + (Runtime.getRuntime().freeMemory()/MegaBytes));
		   System.out.println("Used Memory(MB) = " + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())/MegaBytes));
	   }

	   if(debug_flag)
		   System.out.println("Proceeding in Raster Mode of Block SVR");

	   // The data type code doubles as bytes per sample. Example: 1000 x 1000 pixels with code 2
	   // give 2,000,000 bytes. The product is int arithmetic, so it must stay below 2^31.
	   PanByteBuf = ByteBuffer.allocateDirect(PanrasterXSize*PanrasterYSize*PanrasterDataType);
	   // Native order must be set before the asFloatBuffer/asShortBuffer views below are taken,
	   // because a view keeps the byte order its buffer had when it was created.
	   PanByteBuf.order(ByteOrder.nativeOrder());
	   
	   if(debug_flag)
		   System.out.println("PanByteBuf capcity = "+ PanByteBuf.capacity() + "\tByte Order = "+PanByteBuf.order().toString());

	   MxSynthVRTByteBuf = new ByteBuffer[MxSynthVRTrasterCount];
	   PanSharpByteBuf = new ByteBuffer[MxSynthVRTrasterCount];
	   
	   for(int bandNo = 0;bandNo < MxSynthVRTByteBuf.length;bandNo++)
	   {
		   MxSynthVRTByteBuf[bandNo] = ByteBuffer.allocateDirect(MxSynthVRTrasterXSize*MxSynthVRTrasterYSize*MxSynthVRTrasterDataType);
		   MxSynthVRTByteBuf[bandNo].order(ByteOrder.nativeOrder());
  
		   if(debug_flag)
			   System.out.println("MxSynthVRTByteBuf capcity = "+ MxSynthVRTByteBuf[bandNo].capacity() +  "\tByte Order = "+MxSynthVRTByteBuf[bandNo].order().toString());
	   }
	   
	   for(int bandNo = 0;bandNo<PanSharpByteBuf.length;bandNo++)
	   {
		   // Output buffers use pan width, height and type, since the fused bands are at pan
		   // resolution.
		   PanSharpByteBuf[bandNo] = ByteBuffer.allocateDirect(PanrasterXSize*PanrasterYSize*PanrasterDataType);
		   PanSharpByteBuf[bandNo].order(ByteOrder.nativeOrder());
  
		   if(debug_flag)
			   System.out.println("PanSharpByteBuf capcity = "+ PanSharpByteBuf[bandNo].capacity()+ "\tByte Order = "+PanSharpByteBuf[bandNo].order().toString());
	   }
	   
	   
	   MxSynthVRTShortBuf = new ShortBuffer[MxSynthVRTByteBuf.length];
	   PanSharpShortBuf = new ShortBuffer[PanSharpByteBuf.length];
	   PanShortBuf = null;
	   
	   MxSynthVRTFloatBuf = new FloatBuffer[MxSynthVRTByteBuf.length];
	   PanSharpFloatBuf = new FloatBuffer[PanSharpByteBuf.length];
	   PanFloatBuf = null;
	   
	   
	   publish(10);
	   
	   /* Read data from MX VRT images and Pan */
	   for(int bandNo = 0;bandNo < MxSynthVRTByteBuf.length;bandNo++)
	   {
		   MxSynthVRTByteBuf[bandNo].clear();
			
		   // put copies the returned raster into this buffer and throws BufferOverflowException if
		   // it exceeds the capacity. flip then sets the limit to the bytes copied and rewinds, so
		   // the typed views start at pixel 0.
		   MxSynthVRTByteBuf[bandNo].put(MxSynthVRTBand[bandNo].ReadRaster_Direct(0,0,MxSynthVRTrasterXSize,MxSynthVRTrasterYSize,MxSynthVRTrasterDataType));
		   
		   MxSynthVRTByteBuf[bandNo].flip();
		   
		   publish(10+5*(bandNo+1));
	   }
	   
	   PanByteBuf.clear();
	   
	   PanByteBuf.put(PanBand.ReadRaster_Direct(0,0,PanrasterXSize,PanrasterYSize,PanrasterDataType));
	   
	   PanByteBuf.flip();
	   
	   publish(30);

	   //Raster data type codes: 4 is read as float, 2 as short, 1 as byte
	   for(int bNo = 0;bNo<MxSynthVRTByteBuf.length;bNo++)
	   {
		   // Code 4 is read as float and 2 as short. Code 1 gets no view, and the byte buffer is
		   // read directly.
		   if(MxSynthVRTrasterDataType == 4)
		   {
			   MxSynthVRTFloatBuf[bNo] = MxSynthVRTByteBuf[bNo].asFloatBuffer();
		   }
		   else if(MxSynthVRTrasterDataType == gdalconstConstants.GDT_UInt16)
		   {
			   MxSynthVRTShortBuf[bNo] = MxSynthVRTByteBuf[bNo].asShortBuffer();
		   }
		   else if(MxSynthVRTrasterDataType == gdalconstConstants.GDT_Byte)
		   {
		   }
		   
	   }
		
	   for(int bNo = 0;bNo<PanSharpByteBuf.length;bNo++)
	   {
		   if(PanrasterDataType == 4)
		   {
			   PanSharpFloatBuf[bNo] = PanSharpByteBuf[bNo].asFloatBuffer();
		   }
		   else if(PanrasterDataType == gdalconstConstants.GDT_UInt16)
		   {
			   PanSharpShortBuf[bNo] = PanSharpByteBuf[bNo].asShortBuffer();
		   }
		   else if(PanrasterDataType == gdalconstConstants.GDT_Byte)
		   {
		   }

	   }

	   if(PanrasterDataType == 4)
	   {
		   PanFloatBuf = PanByteBuf.asFloatBuffer();
	   }
	   else if(PanrasterDataType == gdalconstConstants.GDT_UInt16)
	   {
		   PanShortBuf = PanByteBuf.asShortBuffer();
	   }
	   else if(PanrasterDataType == gdalconstConstants.GDT_Byte)
	   {			  
	   }
       
       // Rows are split with integer division, and segment N ends exactly where N+1 starts, so
       // every row from 0 to MxSynthVRTrasterYSize is covered once. Only segment 0 reports
       // progress.
       int totalSegments = 8;
       
       boolean threadComletedFlag = false;
       
       
       SwingWorker [] fuseImageSegment = new FuseImageSegment[totalSegments];
       
       for(int segNo=0;segNo<totalSegments;segNo++)
       {
    	   if(segNo == 0)
    	   {
		       	// Example with 1003 rows: segment 3 covers rows 376 up to 501, since 1003·3/8 =
		       	// 376 and 1003·4/8 = 501.
		       	fuseImageSegment[segNo] = new FuseImageSegment((MxSynthVRTrasterYSize*segNo)/totalSegments,(MxSynthVRTrasterYSize*(segNo+1))/totalSegments,true);

		       	fuseImageSegment[segNo].execute();
    	   }
    	   else
    	   {
   		        fuseImageSegment[segNo] = new FuseImageSegment((MxSynthVRTrasterYSize*segNo)/totalSegments,(MxSynthVRTrasterYSize*(segNo+1))/totalSegments,false);

   		        fuseImageSegment[segNo].execute();
    	   }
       }
       
       // The done state is checked before each 20 s sleep. This thread therefore waits at least 20
       // s, and up to 20 s after the last segment finishes.
       do 
       {
	    	threadComletedFlag = fuseImageSegment[0].isDone();
	        	
	    	for(int segNo=1;segNo<totalSegments;segNo++)
	    	{
	    		threadComletedFlag = threadComletedFlag && fuseImageSegment[segNo].isDone();
	    	}
	       
	    	try
	    	{
	    		Thread.sleep(20000);
	    	}
	    	catch(InterruptedException e)
			{
	     		e.printStackTrace();
			}

	        
        } while(!threadComletedFlag);   
        // get() throws for a segment that failed, so unfused rows are never written out as a result.
        for (int segNo = 0; segNo < totalSegments; segNo++) fuseImageSegment[segNo].get();

       	if(PanrasterDataType == 4)
       	{
       		for(int bandNo = 0;bandNo<PanSharpByteBuf.length;bandNo++)
       		{
       			PanSharpFloatBuf[bandNo].flip();
       		}
       	}
       	else if(PanrasterDataType == gdalconstConstants.GDT_UInt16)//IfWORDTYPE==TYPE_SHORT
       	{
       		for(int bandNo = 0;bandNo<PanSharpByteBuf.length;bandNo++)
       		{
       			PanSharpShortBuf[bandNo].flip();
       		}
       	}
       	else if(PanrasterDataType == gdalconstConstants.GDT_Byte)
       	{
       		for(int bandNo = 0;bandNo<PanSharpByteBuf.length;bandNo++)
       		{
       			PanSharpByteBuf[bandNo].flip();
       		}
       	}

	    publish(70);
       
	    Driver targetDriver = gdal.GetDriverByName("GTiff");
	   
	    /* the CreationOptions : RGB, pixel interleaved, GeoTIFF profile */     
    	String[] params={"PHOTOMETRIC=RGB","INTERLEAVE=PIXEL","PROFILE=GeoTIFF"};
    	
	    // The output has 3 bands of the pan's type and size, as an RGB, pixel-interleaved GeoTIFF.
	    Dataset targetDataset = targetDriver.Create(outputPanSharpenGeoTiff.getAbsoluteFileName(), PanrasterXSize, PanrasterYSize,MxSynthVRTrasterCount,PanrasterDataType,params);
	
	    // Projection and geotransform come from the pan, since the output grid is the pan grid.
	    targetDataset.SetProjection(panDataset.GetProjectionRef());
	    
	    targetDataset.SetGeoTransform(panDataset.GetGeoTransform());
	
        for(int bandNo = 0;bandNo<MxSynthVRTByteBuf.length;bandNo++)
        {
        	targetDataset.GetRasterBand(bandNo+1).WriteRaster_Direct(0,0,PanrasterXSize,PanrasterYSize,PanrasterDataType,PanSharpByteBuf[bandNo].asReadOnlyBuffer());
        	
        	targetDataset.FlushCache();
        	panDataset.FlushCache();
        
        	publish(70+((bandNo+1)*10));
        }
	    
	    publish(100);
	    
	    //Flush and Close the opened datasets
	    targetDataset.delete(); //Delete Output PanSharpen Dataset
	    
	    MxSynthVRTDataset.delete(); //Delete Mx VRT Dataset
	    
	    panDataset.delete();	//Delete Pan Dataset
	    
	    //Now Delete the VRT file as no longer needed
		try 
		{
			if(MxSynthVRTfileobject.exists())
			{
				if(debug_flag)
			    	System.out.println(" Existing MX VRT File = "+MxSynthVRTfileobject.getAbsolutePath() + "\tFile existing Status = "+MxSynthVRTfileobject.exists());
				
				// The VRT is removed only after its dataset is closed.
				Files.deleteIfExists(MxSynthVRTfileobject.toPath());
		      
				if(MxSynthVRTfileobject.exists())
			    	MxSynthVRTfileobject.delete();   //To delete a file immediately using File object
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		
	    stopTime = System.currentTimeMillis();
	    
	    if(debug_flag)
	    	System.out.println("Total Time Taken for PanSharpBrovey = " + (stopTime - stTime)/1000 + "\t seconds");

	    System.out.println("Exiting PanSharpBrovey Thread .....");
	    
	    return true;
   }

    /**
     * Opens the file only to find its driver, closes it, then asks that driver to delete it. The
     * result is true when the deletion succeeded. The driver is deregistered afterwards; later
     * opens call AllRegister again.
     */
    public boolean DeleteFileThroughGDAL(String Filename)
	{
			//Register all Drivers for GDAL
			gdal.AllRegister();
			
			Dataset sourceDataset = gdal.Open(Filename,gdalconstConstants.GA_ReadOnly);
			
			Driver sourceDriver = sourceDataset.GetDriver();
			
			sourceDataset.delete();  // closed first, so no open handle keeps the file from being deleted
			int status = sourceDriver.Delete(Filename);
			
			if(debug_flag)
				System.out.println("File Deletion Through GDAL : Fileanme = "+Filename+"\t Status = "+status);
			
			
			sourceDriver.Deregister();
						
			return status == gdalconstConstants.CE_None;
	}
	
   /**
    * Published values may arrive in batches, and only the latest one is shown.
    */
   @Override
   protected void process(List<Integer> Values) 
   {
      // Updates the progress bar
      int mostRecentValue = Values.get(Values.size() - 1); // Get the most recent value
      SwingUtilities.invokeLater(new Runnable() 
      {
   	   @Override
         public void run() 
         {
   		   ProgressBar.setValue(mostRecentValue);
         }
      });
   }   
   
   /**
    * The result is only logged. Cancellation and failure leave the output as it stands.
    */
   @Override
   protected void done() 
   {
      if (isCancelled()) 
      {
    	  if(debug_flag)
    		  System.out.println("PanSharpBrovey Experiment session cancelled by user. Closing Session...");
      } 
      else 
      {
         try 
         {
            // Retrieve the return value of doInBackground.
            Boolean status = get();
            if(debug_flag)
               System.out.println("PanSharpBrovey Completed with status: " + status);
         } catch (InterruptedException e) 
         {
            // This is thrown if the thread's interrupted.
            e.printStackTrace();
            if(debug_flag)
            	System.out.println("PanSharpBrovey FAILED - InterruptedException");
         } catch (ExecutionException e) 
         {
            // This is thrown if we throw an exception from doInBackground.
            e.printStackTrace();
            if(debug_flag)
            	System.out.println("PanSharpBrovey FAILED - ExecutionException");
         }
         if(debug_flag)
        	 System.out.println("PanSharpBrovey Experiment session ended.");
      }
   }
   
   /* SwingWorker  class for Performing Image Fusion Segment */
    public class FuseImageSegment extends SwingWorker<Boolean, Integer> 
	{
	    int SegStartScanNo,SegEndScanNo;
	    
	    boolean ProgressFlag = false;
	    
	    /**
	     * Equals 2^-23, the float machine epsilon.
	     */
	    double FLT_EPSILON = 1.1920928955078125e-07;
		
	    public FuseImageSegment(int startScanNo,int endScanNo,boolean progressFlag)
	    {
	    	SegStartScanNo = startScanNo;
	    	SegEndScanNo = endScanNo;
	    	ProgressFlag = progressFlag;
	    }
	    
	    
	    
	    @Override
	    public Boolean doInBackground() 
	    {
			System.out.println("Running ImageFusionthread Thread");
			long stTime, stopTime;
			stTime = System.currentTimeMillis();
				
			// Each worker has its own scratch array, so workers share nothing they write except
			// their own output pixels.
			double[] MxPixelValue = new double[MxSynthVRTrasterCount];
				
			int MxSynthVRTstartPixel = 0,MxSynthVRTendPixel = 0,PanstartPixel = 0,PanendPixel = 0;
				
			for(int scanNo = SegStartScanNo;scanNo<SegEndScanNo;scanNo++)
			{
				// Progress is reported every 100 rows. Segment 0 maps its own fraction onto
				// 30..70; rows 0..1000 at row 500 give 50.
				if((scanNo%100 == 0))
				{
					if(debug_flag)
						System.out.println("Scan No = " + scanNo);
					
					if(ProgressFlag)
					{
						publish(30+(int)((40.0*(scanNo-SegStartScanNo))/(SegEndScanNo-SegStartScanNo)));
					}
				}
				// Pan and MX indexes are derived separately but advance together. This lines up
				// only while the resampled VRT and the pan image have the same width.
				MxSynthVRTstartPixel = (scanNo*MxSynthVRTrasterXSize);
				MxSynthVRTendPixel = MxSynthVRTstartPixel + MxSynthVRTrasterXSize;
					
				PanstartPixel = (scanNo*PanrasterXSize);
				PanendPixel = PanstartPixel + PanrasterXSize;
						
				if(PanendPixel > (PanrasterXSize * PanrasterYSize))
				{
					break;
				}
				else
				{
					if(MxSynthVRTendPixel > (MxSynthVRTrasterXSize * MxSynthVRTrasterYSize))
					{
						break;
					}
				}
					
				int MxPixelNo = MxSynthVRTstartPixel;
					
				for(int PanPixelNo = PanstartPixel;PanPixelNo<PanendPixel;PanPixelNo++)
				{
					double PanPixelValue = 0.0;
			         
			        /* Brovey fusion: each MX band is scaled by the Pan value
			         * over the sum of the MX bands, (P/sum) * MX.
					 */										
					/* Update variables if the Pan is non-zero */
					if(PanrasterDataType == 4)
					{
						PanPixelValue = (PanFloatBuf.get(PanPixelNo));
					}
					else if(PanrasterDataType == gdalconstConstants.GDT_UInt16)//IfWORDTYPE==TYPE_SHORT
					{
						PanPixelValue = (PanShortBuf.get(PanPixelNo) & 0xFFFF);
					}
					else if(PanrasterDataType == gdalconstConstants.GDT_Byte)//IfBYTETYPE==BYTE_TYPE
					{
						PanPixelValue = (PanByteBuf.get(PanPixelNo));
					}
						
					// Pixels whose pan value is zero are never written. allocateDirect zero-fills,
					// so those pixels stay 0 in every output band.
					if (PanPixelValue != 0.0)
					{
						for(int bandNo = 0;bandNo<MxSynthVRTrasterCount;bandNo++)
						{
							if(MxSynthVRTrasterDataType == 4)
							{
								MxPixelValue[bandNo] =(MxSynthVRTFloatBuf[bandNo].get(MxPixelNo));	
							}
							else if(MxSynthVRTrasterDataType == gdalconstConstants.GDT_UInt16)//IfWORDTYPE==TYPE_SHORT
							{
								MxPixelValue[bandNo] = (MxSynthVRTShortBuf[bandNo].get(MxPixelNo) & 0xFFFF);
							}
							else if(MxSynthVRTrasterDataType == gdalconstConstants.GDT_Byte)//IfBYTETYPE==BYTE_TYPE
							{
								MxPixelValue[bandNo] = (MxSynthVRTByteBuf[bandNo].get(MxPixelNo));
							}
						}
								
						/* Fuse the image components */
						double PanBroveyPixelValue = 0;

						double MxBandSum = 0;
							
						/* Sum of the MX bands */
						for(int bandNo = 0;bandNo<MxSynthVRTrasterCount;bandNo++)
						{
							MxBandSum = MxBandSum + MxPixelValue[bandNo];
						}
								
						for(int bandNo = 0;bandNo<MxSynthVRTrasterCount;bandNo++)
						{
							// Brovey ratio scaled by 3, so the three outputs sum to 3·P and their
							// mean equals the pan value. Example: P=300 and MX=(100,50,150) give
							// sum 300 and outputs 300, 150 and 450.
							PanBroveyPixelValue =  PanPixelValue * MxPixelValue[bandNo] / MxBandSum * 3.0;
							
							if(PanrasterDataType == 4)
							{
								PanSharpFloatBuf[bandNo].put(PanPixelNo,(float) PanBroveyPixelValue);
							}
							else if(PanrasterDataType == gdalconstConstants.GDT_UInt16)//IfWORDTYPE==TYPE_SHORT
							{
								PanSharpShortBuf[bandNo].put(PanPixelNo, (short)Math.min(PanBroveyPixelValue, 65535));
							}
							else if(PanrasterDataType == gdalconstConstants.GDT_Byte)//IfBYTETYPE==BYTE_TYPE
							{
								PanSharpByteBuf[bandNo].put(PanPixelNo, (byte)PanBroveyPixelValue);
							}
						}							
					}
					
					// Advances in step with PanPixelNo, so both walk the same row in row-major
					// order.
					MxPixelNo++;
				}
			}
				
			stopTime = System.currentTimeMillis();
				
			if(debug_flag)
				System.out.println("Total Time Taken for ImageFusionthread = " + (stopTime - stTime)/1000 + "\t seconds");
				
			System.out.println("Exiting ImageFusionthread .....");
				
			return true;
	    }
	    
	    @Override
		   protected void process(List<Integer> Values) 
		   {
		      int mostRecentValue = Values.get(Values.size() - 1); // Get the most recent value
		      SwingUtilities.invokeLater(new Runnable() 
		      {
		   	   @Override
		         public void run() 
		         {
		   		   ProgressBar.setValue(mostRecentValue);
		         }
		      });
		   }   
		   
		   @Override
		   protected void done() 
		   {
		      if (isCancelled()) 
		      {
		    	  if(debug_flag)
		    		  System.out.println("ImageFusionthread Experiment session cancelled by user. Closing Session...");
		      } 
		      else 
		      {
		         try 
		         {
		            // Retrieve the return value of doInBackground.
		            Boolean status = get();
		            
		            if(debug_flag)
		               System.out.println("ImageFusionthread Completed with status: " + status);
		         } catch (InterruptedException e) 
		         {
		            // This is thrown if the thread's interrupted.
		            e.printStackTrace();
		            
		            if(debug_flag)
		            	System.out.println("ImageFusionthread FAILED - InterruptedException");
		         } catch (ExecutionException e) 
		         {
		            // This is thrown if we throw an exception from doInBackground.
		            e.printStackTrace();
		            
		            if(debug_flag)
		            	System.out.println("ImageFusionthread FAILED - ExecutionException");
		         }
		         
		         if(debug_flag)
		        	 System.out.println("ImageFusionthread Experiment session ended.");
		      }
		   }
	}
    
	/* Class for creating normalized Gaussian kernels */
	public class GaussianKernel
   {
       public int getSize(float sigma) 
       {
           // Radius ceil(4σ). Example: σ = 1.5 gives radius 6 and size 13.
           int radius = (int) Math.ceil(sigma * 4);
           return radius*2 + 1;
       }

       public float[] createKernelData(float sigma) 
       {
           int n = (int) Math.ceil(sigma * 4);
           
           int size = 2*n + 1;
           
           float data[] = new float[size * size];
           // With σ = 0 this is 0, and the single entry becomes exp(-0/0), which is NaN.
           double s = 2.0*sigma*sigma;
           float norm = 0;
           int i = 0;
           
           for (int y = -n; y <= n; y++) 
           {
               for (int x = -n; x <= n; x++, i++) 
               {
                   // Squared again below, so the exponent is -(x²+y²)/(2σ²).
                   double r = Math.sqrt(x*x + y*y);
                   data[i] = (float) Math.exp(-r*r/s);
                   norm += data[i];
               }
           }
           for (i = 0; i < size * size; i++) 
           {
               // After this pass the entries sum to 1, apart from float rounding.
               data[i] /= norm;
           }
           
           return data;
       }
   }
    
}
