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

// PanSharp Using IHS Method
public class PanSharpIHS extends SwingWorker<Boolean, Integer>{
	
	FileDetails inputMxGeoTiff, inputPanGeoTiff,outputPanSharpenGeoTiff;
	JProgressBar ProgressBar;
	int RegressionBlockSize=5;
	boolean debug_flag=false;
	
	public PanSharpIHS(FileDetails OutputPanSharpenGeoTiffFile, FileDetails InputPanGeoTiffFile, FileDetails InputMxGeoTiffFile, JProgressBar progressBar)
	{
		this.inputPanGeoTiff=InputPanGeoTiffFile;
		this.inputMxGeoTiff=InputMxGeoTiffFile;
		this.outputPanSharpenGeoTiff=OutputPanSharpenGeoTiffFile;
		this.ProgressBar=progressBar;
	}
	
	@Override
	public Boolean doInBackground() 
	{
		System.out.println("Running PanSharpIHS Thread");
		long stTime=System.currentTimeMillis();
		
		/* Initialize Progress Bar */ 
		SwingUtilities.invokeLater(new Runnable() 
		{
			@Override
			public void run() {
				// doInBackground runs off the event thread, so the bar is set up through
				// invokeLater.
				ProgressBar.setMinimum(0);
				ProgressBar.setMaximum(100);
				ProgressBar.setValue(0);
			}
		});
		/****************************/
		
		if(debug_flag)System.out.println("Input Mx GeoTiff Filename = "+inputMxGeoTiff.getAbsoluteFileName());
		
		if(debug_flag)System.out.println("Input Pan GeoTiff Filename = "+inputPanGeoTiff.getAbsoluteFileName());
		
		// The extension starts at the last dot. A name with no dot makes substring(-1) throw.
		String FileExtension=inputMxGeoTiff.getFileName().substring((inputMxGeoTiff.getFileName()).lastIndexOf("."));
		if(debug_flag)System.out.println("File Extension = "+FileExtension);
		
		// replace acts on every occurrence of the extension in the full path. For example,
		// scene.tif becomes scene-PS-IHSWSC.tif.
		outputPanSharpenGeoTiff.setFileName(new String(inputMxGeoTiff.getAbsoluteFileName().replace(FileExtension, "-PS-IHSWSC.tif")));
		if(debug_flag)System.out.println("Output PanSharp GeoTiff Filename = "+outputPanSharpenGeoTiff.getAbsoluteFileName());
		/* Deleting existing file, if already present */
		try 
		{
			if(outputPanSharpenGeoTiff.getFileObject() != null) 
			{
				 if(debug_flag)System.out.println(" Existing Output PanSharp File = "+outputPanSharpenGeoTiff.getFileObject().getAbsolutePath()+"\tFile existing Status = "+outputPanSharpenGeoTiff.getFileObject().exists());
				 // A failed delete is only printed, and the run goes on to overwrite the file
				 // through GDAL.
				 Files.deleteIfExists(outputPanSharpenGeoTiff.getFileObject().toPath());
				 if(outputPanSharpenGeoTiff.getFileObject().exists())  outputPanSharpenGeoTiff.getFileObject().delete();
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
				
				
		// The temporary VRT sits next to the MX input: scene.tif becomes scene.VRT.
		String MxSynthVRTfilename= new String(inputMxGeoTiff.getAbsoluteFileName().replace(FileExtension, ".VRT"));
		File MxSynthVRTfileobject = new File(MxSynthVRTfilename);
		/* Deleting existing file, if already present */
		try 
		{
			if(MxSynthVRTfileobject.exists()) 
			{
				 if(debug_flag)System.out.println(" Existing MX VRT File = "+MxSynthVRTfileobject.getAbsolutePath()+"\tFile existing Status = "+MxSynthVRTfileobject.exists());
				 Files.deleteIfExists(MxSynthVRTfileobject.toPath());
				 if(MxSynthVRTfileobject.exists()) MxSynthVRTfileobject.delete();
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}			
		// This removes the VRT when the JVM exits, even if the cleanup at the end is never
		// reached.
		MxSynthVRTfileobject.deleteOnExit();		
		
		//********************************************* Open and Get Pan Geotiff Details ***********************************************
		int PanrasterDataType,PanrasterXSize,PanrasterYSize, PanrasterCount; //Pan Dataset Parameters
		
		gdal.AllRegister();					// Register all gdal drivers 
		Dataset panDataset= gdal.Open(inputPanGeoTiff.getAbsoluteFileName(), gdalconstConstants.GA_ReadOnly); //Reading Pan raster dataset
				
		Driver panDriver=panDataset.GetDriver();
		if(debug_flag)System.out.println("Driver: " + panDriver.getShortName() + "/" + panDriver.getLongName());
		
		double[] panGeoTransform = panDataset.GetGeoTransform();
		if(debug_flag)System.out.println("Pixel Size = "+panGeoTransform[1]+" , "+panGeoTransform[5]);
		if(debug_flag)System.out.println("Origin = "+panGeoTransform[0]+" , "+panGeoTransform[3]);
		
		// The pan's lower-right corner; with its origin it gives the -te extent below.
		double panLrX = panGeoTransform[0] + panDataset.getRasterXSize() * panGeoTransform[1];
		double panLrY = panGeoTransform[3] + panDataset.getRasterYSize() * panGeoTransform[5];
		// This first open is only for the geotransform and extent that gdalwarp needs, and it is closed
		// before the VRT is built.
		panDataset.delete();	/* Pan Dataset block is closed */		
	
		
		ArrayList<String> ArgumentsList = new ArrayList<String>();	// Arguments for the gdalwarp run
				
		//********************************************************** Create MX VRT File ******************************************
		ArgumentsList.clear();		 				
		// gdalwarp runs through cmd.exe, so this needs Windows with gdalwarp.exe reachable from
		// the command shell.
		ArgumentsList.add("cmd.exe");
		ArgumentsList.add("/C"); 
		ArgumentsList.add("gdalwarp.exe"); 
		ArgumentsList.add("-of");
		ArgumentsList.add("VRT");  
		ArgumentsList.add("-tr");  
		// Both -tr values take the pan pixel width, so the MX bands are resampled with cubic
		// interpolation to square pixels of the pan resolution.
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
		
		RunModule MxSynthVRT = new RunModule (ArgumentsList);
		MxSynthVRT.execute();
						
		while(!MxSynthVRT.isDone()) {}; //Do_Nothing
		if (debug_flag) System.out.println("MX VRT Creation Over");
		publish(5);
		//****************************************** MX VRT Created *****************************************************************	
		
		int  MxSynthVRTrasterCount = 0, MxSynthVRTrasterDataType=0,MxSynthVRTrasterXSize=0,MxSynthVRTrasterYSize=0;
		Band[] MxSynthVRTBand; 
				
		gdal.AllRegister();	// Register all gdal drivers 
		Dataset MxSynthVRTDataset= gdal.Open(MxSynthVRTfilename, gdalconstConstants.GA_ReadOnly); //Reading MX VRT dataset
		
		Driver MxSynthVRTDriver=MxSynthVRTDataset.GetDriver();
		if(debug_flag)System.out.println("Driver:" +  MxSynthVRTDriver.getShortName() + "/" + MxSynthVRTDriver.getLongName());
		
		MxSynthVRTrasterCount=MxSynthVRTDataset.getRasterCount();
		MxSynthVRTrasterXSize=MxSynthVRTDataset.getRasterXSize();
		MxSynthVRTrasterYSize=MxSynthVRTDataset.getRasterYSize();
		// Band 1's data type is taken for every VRT band.
		MxSynthVRTrasterDataType=MxSynthVRTDataset.GetRasterBand(1).GetRasterDataType();
		
		MxSynthVRTBand = new Band[MxSynthVRTrasterCount]; //Holds spectral details of each band present in Datset
		for(int bandNo=0;bandNo<MxSynthVRTrasterCount;bandNo++)
		{
			MxSynthVRTBand[bandNo]=MxSynthVRTDataset.GetRasterBand(bandNo+1);
		}
		
		// Debug Information
		if(debug_flag)System.out.println("MxSynthVRTDataset details for : "+MxSynthVRTfilename);
		for(int bandNo=0;bandNo<MxSynthVRTrasterCount;bandNo++)
		{	
			if(debug_flag)System.out.println("MxSynthVRTDataset Dataset Details : BAND["+ (bandNo+1)+"] -> "+" WIDTH=" + MxSynthVRTrasterXSize+" HEIGHT=" + MxSynthVRTrasterYSize+" DataType = "+MxSynthVRTrasterDataType);
		}
		//******************************************* MX VRT Details Read ******************************************************
						
		MxSynthVRTrasterCount= 3; // *************Only 3 bands needs to be Pansharped
				
		//*********************************** Read Pan Band ***********************
		gdal.AllRegister();					// Register all gdal drivers 
		// The pan dataset stays open until the end, because its projection and geotransform are
		// copied to the output.
		panDataset= gdal.Open(inputPanGeoTiff.getAbsoluteFileName(), gdalconstConstants.GA_ReadOnly); //Reading Pan raster dataset
				
		panDriver=panDataset.GetDriver();
		if(debug_flag)System.out.println("Driver: " + panDriver.getShortName() + "/" + panDriver.getLongName());
		
		PanrasterCount=panDataset.getRasterCount();
		PanrasterXSize=panDataset.getRasterXSize();
		PanrasterYSize=panDataset.getRasterYSize();
		PanrasterDataType=panDataset.GetRasterBand(1).GetRasterDataType();		
		if (PanrasterDataType == gdalconstConstants.GDT_Int16) PanrasterDataType = gdalconstConstants.GDT_UInt16; // Int16 samples are read as UInt16
		// Only the first pan band is used.
		Band PanBand = panDataset.GetRasterBand(1);	// Only Single Band
		
		// Debug Information
		if(debug_flag)System.out.println("panDataset details for : "+inputPanGeoTiff.getAbsoluteFileName());
		if(debug_flag)System.out.println("WIDTH=" +PanrasterXSize+" HEIGHT=" + PanrasterYSize+" DataType = "+PanrasterDataType);
						
		// Memory Usage details
		int MegaByte = 1024*1024;		
		if(debug_flag)
		{
			System.out.println("Maximum available Memory in JVM(MB) = "+ Runtime.getRuntime().maxMemory()/MegaByte);
			System.out.println("Total Memory(MB) = "+ Runtime.getRuntime().totalMemory()/MegaByte);	
			System.out.println("Free Memory(MB) = "+Runtime.getRuntime().freeMemory()/MegaByte);
			System.out.println("Used Memory(MB) = "+(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/MegaByte);
		}	
		//*********************************** Pan Band Read ***********************
		
		//*********************************************************** IHS PanSharping ************************************		
		if(debug_flag)	System.out.println("Proceeding in Raster Mode of IHS with Saturation Compensation");

		
		//Byte Buffer Creation	*******************************************************************************************					
		// Buffer for Pan + 3 Byte Buffers for Pan Sharpned Image eac for RGB Bands 
		ByteBuffer PanByteBuf; // Holds Pan RAW data from GDAL in Byte Format
		ByteBuffer[] PanSharpByteBuf; // Holds Pan Sharped RAW values in Byte Format
					
		ByteBuffer[] MxSynthVRTByteBuf; // Holds data corresponding to RGB bands from VRT file
					
		//Pan Bytebuffer allocation
		PanByteBuf=ByteBuffer.allocateDirect(PanrasterXSize*PanrasterYSize*PanrasterDataType);	
		// The byte order must be set before asShortBuffer or asFloatBuffer is called, because
		// those views take the order the buffer has at that moment.
		PanByteBuf.order(ByteOrder.nativeOrder());
		if(debug_flag)System.out.println("PanByteBuf capcity = "+PanByteBuf.capacity() +"\tByte Order = "+PanByteBuf.order().toString()); //*** DEBUG
					
		//Synthesized MX 3 bands corresponding to RGB - VRT Bytebuffer allocation
		MxSynthVRTByteBuf=new ByteBuffer[MxSynthVRTrasterCount];
		for(int bandNo=0;bandNo<MxSynthVRTByteBuf.length;bandNo++)
		{
			MxSynthVRTByteBuf[bandNo]=ByteBuffer.allocateDirect(MxSynthVRTrasterXSize*MxSynthVRTrasterYSize*MxSynthVRTrasterDataType);
			MxSynthVRTByteBuf[bandNo].order(ByteOrder.nativeOrder());
			if(debug_flag)System.out.println("MxSynthVRTByteBuf capcity = "+MxSynthVRTByteBuf[bandNo].capacity() +"\tByte Order = "+MxSynthVRTByteBuf[bandNo].order().toString()); //*** DEBUG
		}
				
		//Pan Sharped 3 bands corresponding to RGB - Bytebuffer allocation
		PanSharpByteBuf=new ByteBuffer[MxSynthVRTrasterCount];
		for(int bandNo=0;bandNo<PanSharpByteBuf.length;bandNo++)
		{
			// The sharpened buffers take the pan size and type, because the output is written on
			// the pan grid.
			PanSharpByteBuf[bandNo]=ByteBuffer.allocateDirect(PanrasterXSize*PanrasterYSize*PanrasterDataType);
			PanSharpByteBuf[bandNo].order(ByteOrder.nativeOrder());
			if(debug_flag)System.out.println("PanSharpByteBuf capcity = "+PanSharpByteBuf[bandNo].capacity() +"\tByte Order = "+PanSharpByteBuf[bandNo].order().toString()); //*** DEBUG
		}
		
		// Data Reading	*********************************************************************************************************************					
		ShortBuffer[] MxSynthVRTShortBuf = new ShortBuffer[MxSynthVRTrasterCount]; //Holds Sort Interger values of VRT Bytebuffer
		ShortBuffer[] PanSharpShortBuf = new ShortBuffer[MxSynthVRTrasterCount]; //Holds Sort Interger values of PanSharp Byte buffer
		ShortBuffer  PanShortBuf=null; //Holds Sort Interger values of Pan Byte buffer			

		FloatBuffer[] MxSynthVRTFloatBuf = new FloatBuffer[MxSynthVRTrasterCount]; //Holds float values of VRT Byte buffer
		FloatBuffer[] PanSharpFloatBuf = new FloatBuffer[MxSynthVRTrasterCount]; //Holds float values of PanSharp Byte buffer
		FloatBuffer  PanFloatBuf=null; //Holds float values of Pan Byte buffer
					
		publish(10);

		// Loading MX VRT Bytebuffer	
		for(int bandNo=0;bandNo<MxSynthVRTByteBuf.length;bandNo++)
		{
			MxSynthVRTByteBuf[bandNo].clear();
			MxSynthVRTByteBuf[bandNo].put(MxSynthVRTBand[bandNo].ReadRaster_Direct(0,0,MxSynthVRTrasterXSize,MxSynthVRTrasterYSize,MxSynthVRTrasterDataType));
			// The flip resets the position to 0 so that the views made next cover the whole raster
			// read.
			MxSynthVRTByteBuf[bandNo].flip();
			// Progress goes to 15, 20 and 25 for the three bands.
			publish(10+5*(bandNo+1));						
		}
				
		PanByteBuf.clear();
		PanByteBuf.put(PanBand.ReadRaster_Direct(0,0,PanrasterXSize,PanrasterYSize,PanrasterDataType));	// Loading Pan Bytebuffer	
		PanByteBuf.flip();
		publish(30);
			
		// Generating ShortBuffers and FloatBuffer corrsponding to Synth MX VRT
		for(int bNo=0;bNo<MxSynthVRTByteBuf.length;bNo++)
		{
			if(MxSynthVRTrasterDataType==4) 
			{
				MxSynthVRTFloatBuf[bNo] = MxSynthVRTByteBuf[bNo].asFloatBuffer();
			}
			else if(MxSynthVRTrasterDataType==gdalconstConstants.GDT_UInt16) 
			{				
				MxSynthVRTShortBuf[bNo] = MxSynthVRTByteBuf[bNo].asShortBuffer();
			}
		}

		// Generating ShortBuffers and FloatBuffer corrsponding to PanSharp
		for(int bNo=0;bNo<MxSynthVRTByteBuf.length;bNo++)
		{
			if(PanrasterDataType==4) 
			{
				PanSharpFloatBuf[bNo] = PanSharpByteBuf[bNo].asFloatBuffer();
			}
			else if(PanrasterDataType==gdalconstConstants.GDT_UInt16) 
			{				
				PanSharpShortBuf[bNo] = PanSharpByteBuf[bNo].asShortBuffer();
			}
		}
		
		// Generating ShortBuffers and FloatBuffer corrsponding to Pan 
		if(PanrasterDataType==4) 
		{
			PanFloatBuf=PanByteBuf.asFloatBuffer();
		}
		else if(PanrasterDataType==gdalconstConstants.GDT_UInt16) 
		{
			PanShortBuf=PanByteBuf.asShortBuffer();
		}				
		
		// ********************************* PanSharping Begins **************************************************************
		double  PanPixelValue;
		double[]  MxPixelValue=new double[MxSynthVRTrasterCount]; 
		
			
		int MxSynthVRTstartPixel=0, MxSynthVRTendPixel=0, PanstartPixel=0, PanendPixel=0;
		
			
		
		// Only the overlap of the pan and the resampled MX grids is processed. Output pixels
		// outside it keep the zero that a new direct buffer starts with.
		int ImageRows = (MxSynthVRTrasterYSize>PanrasterYSize) ? PanrasterYSize: MxSynthVRTrasterYSize;
		int ImageCols = (MxSynthVRTrasterXSize>PanrasterXSize) ? PanrasterXSize: MxSynthVRTrasterXSize; 
		
		if(debug_flag)System.out.println("Pan Raster Size (X,Y) = ("+PanrasterXSize+", "+PanrasterYSize+")");
		if(debug_flag)System.out.println("MX Raster Size (X,Y) = ("+ImageCols+", "+ImageRows+")");
		if(debug_flag)System.out.println("PanSharp Raster Size (X,Y) = ("+MxSynthVRTrasterXSize+", "+MxSynthVRTrasterYSize+")");
		
		// Scannig perform for PanSharping
		for(int scanNo=0;scanNo<ImageRows;scanNo++)
		{
			
			if(scanNo%100==0) 
			{
				if(debug_flag)System.out.println("Scan No = "+ scanNo);
				// The scan loop covers 30 to 70 percent. Row 500 of 1000 reports 50.
				publish(30+(int)((scanNo*40.0)/ImageRows));
			}
				
			
			// Each raster is indexed with its own width, because the VRT and pan widths can differ
			// by a pixel or so after warping. Indices count elements of the typed views, not
			// bytes.
			MxSynthVRTstartPixel=scanNo*MxSynthVRTrasterXSize;
			MxSynthVRTendPixel=MxSynthVRTstartPixel+MxSynthVRTrasterXSize;
			
			PanstartPixel=scanNo*PanrasterXSize;
			PanendPixel=PanstartPixel+PanrasterXSize;
			
			// Pixel Level Operation - IHS PanSharping				
			int MxSynthVRTPixelNo=MxSynthVRTstartPixel; // Toggles to get pixel no in each Band of VRT Raster
			int PanPixelNo=PanstartPixel; // Toggles to get pixel no Pan Raster
			int PixelNo=0;
			while(PixelNo<ImageCols)
			{	
				//Get Radiance values from Pan RasterBand
				if(PanrasterDataType==4) PanPixelValue=PanFloatBuf.get(PanPixelNo);
				else if(PanrasterDataType==gdalconstConstants.GDT_UInt16) PanPixelValue=(PanShortBuf.get(PanPixelNo) & 0xFFFF);
				else if(PanrasterDataType==gdalconstConstants.GDT_Byte) PanPixelValue=PanByteBuf.get(PanPixelNo);
				else PanPixelValue=0;

				//Get Radiance values from VRT Raster Band
				for(int bandNo=0;bandNo<MxSynthVRTrasterCount;bandNo++)
				{
					if(MxSynthVRTrasterDataType==4) MxPixelValue[bandNo]=MxSynthVRTFloatBuf[bandNo].get(MxSynthVRTPixelNo);
					else if(MxSynthVRTrasterDataType==gdalconstConstants.GDT_UInt16) MxPixelValue[bandNo]=(MxSynthVRTShortBuf[bandNo].get(MxSynthVRTPixelNo) & 0xFFFF);
					else if(MxSynthVRTrasterDataType==gdalconstConstants.GDT_Byte) MxPixelValue[bandNo]=MxSynthVRTByteBuf[bandNo].get(MxSynthVRTPixelNo);
					else MxPixelValue[bandNo]=0;
				}
				// *************************************** IHS PanSharping *******************
				//Computing Intensity (Intensity = (R+G+B)/3)

				double IntensityPixelValue = 0;
				for(int bandNo=0;bandNo<MxSynthVRTrasterCount;bandNo++)
				{
					IntensityPixelValue+=MxPixelValue[bandNo];
				}
				// The divisor 3 matches the band count, which is forced to 3 above, so the
				// intensity is the plain mean of the first three VRT bands.
				IntensityPixelValue/=3;
				
				// Computing IHS PanSharp Pixel Values - Gaama1*MxPixelValue[bandNo] + Gaama2

				double Gaama1= IntensityPixelValue/PanPixelValue;
				double Gaama2=PanPixelValue - Gaama1*IntensityPixelValue;
				for(int bandNo=0;bandNo<MxSynthVRTrasterCount;bandNo++)
				{
					// Populating PansharpBuffer correspondingly
					if(PanrasterDataType==4) 
					{
						PanSharpFloatBuf[bandNo].put(PanPixelNo, (float)(Gaama1*MxPixelValue[bandNo] + Gaama2));
						// Negative results are clamped to 0.
						if(PanSharpFloatBuf[bandNo].get(PanPixelNo) < 0) PanSharpFloatBuf[bandNo].put(PanPixelNo,0);
						
					}
					else if(PanrasterDataType==gdalconstConstants.GDT_UInt16) 
					{
						// Negative results are clamped to 0 and results above 65535 to 65535.
						PanSharpShortBuf[bandNo].put(PanPixelNo, (short)Math.min(Math.max(Gaama1*MxPixelValue[bandNo] + Gaama2, 0), 65535));
					}
					else if(PanrasterDataType==gdalconstConstants.GDT_Byte) 
					{
						// A cast result above 127 wraps to a negative byte, and the check below
						// then sets it to 0.
						PanSharpByteBuf[bandNo].put(PanPixelNo, (byte)(Gaama1*MxPixelValue[bandNo] + Gaama2));
						if(PanSharpByteBuf[bandNo].get(PanPixelNo)<0) PanSharpByteBuf[bandNo].put(PanPixelNo, (byte)(0));
					}
				}	//  end of band loop - populating PansharpBuffer
				
				PixelNo++;
				MxSynthVRTPixelNo++;
				PanPixelNo++;
	
			} // end of column/Pixel Loop 
			
		} // end of row/Scan Loop
		
		/*Flipping buffers*/
		if(PanrasterDataType==4) 
		{
			for(int bandNo=0; bandNo<MxSynthVRTrasterCount; bandNo++) PanSharpFloatBuf[bandNo].flip();
		}
		else if(PanrasterDataType==gdalconstConstants.GDT_UInt16) 
		{
			for(int bandNo=0; bandNo<MxSynthVRTrasterCount; bandNo++) PanSharpShortBuf[bandNo].flip();
		}
		else if(PanrasterDataType==gdalconstConstants.GDT_Byte) 
		{
			for(int bandNo=0; bandNo<MxSynthVRTrasterCount; bandNo++) PanSharpByteBuf[bandNo].flip();
		}		
		publish(70);
		//Writing Pan_Sharped ByteBuffers to output dataset
		Driver targetDriver = gdal.GetDriverByName("GTiff");
		String[] params = {"PHOTOMETRIC=RGB", "INTERLEAVE=PIXEL","PROFILE=GeoTIFF"};
				
		// The output has the pan's width, height and data type with three bands.
		Dataset targetDataset = targetDriver.Create(outputPanSharpenGeoTiff.getAbsoluteFileName(), PanrasterXSize, PanrasterYSize, MxSynthVRTrasterCount, PanrasterDataType, params);
			
		// The output takes the pan's georeferencing, which matches its pixel grid.
		targetDataset.SetProjection(panDataset.GetProjectionRef());	 // Setting projection to the Destination File		
		targetDataset.SetGeoTransform(panDataset.GetGeoTransform()); // Setting Geo_transormation to The Destination File
		
		Band targetBand;
		for(int bandNo=0; bandNo<MxSynthVRTrasterCount; bandNo++) 
		{
			targetBand = targetDataset.GetRasterBand(bandNo+1);
			targetBand.WriteRaster_Direct(0,0,PanrasterXSize,PanrasterYSize,PanrasterDataType,PanSharpByteBuf[bandNo].asReadOnlyBuffer());
			targetDataset.FlushCache();		 // flush cache
			
			panDataset.FlushCache();
			
			// Each band written adds 10, giving 80, 90 and 100.
			publish(70+10*(bandNo+1));
		}
		
		
		publish(100);
		// *************************************** File Writing Over **************************************************
		targetDataset.delete();
		MxSynthVRTDataset.delete();
		panDataset.delete();
		
		//****************************************** Cleaning Up Temporary Files ***********************************	
		// Deleting existing file, if already present
		//****************************************** Cleaned up ***********************************	
		try 
		{
			if(MxSynthVRTfileobject.exists()) 
			{
				 if(debug_flag)System.out.println(" Existing MX VRT File = "+MxSynthVRTfileobject.getAbsolutePath()+"\tFile existing Status = "+MxSynthVRTfileobject.exists());
				 Files.deleteIfExists(MxSynthVRTfileobject.toPath());
				 if(MxSynthVRTfileobject.exists()) MxSynthVRTfileobject.delete();
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}			
		
		long stopTime=System.currentTimeMillis();
		if(debug_flag)System.out.println("Total Time Taken for PanSharp IHS-SC = "+(stopTime-stTime)/1000+"\t seconds");

		System.out.println("Exiting PanSharpIHS Thread .....");
		return true;
	}

	// --------------------------------- Deleting File through GDAL driver ----------------------------
	public boolean DeleteFileThroughGDAL(String Filename) 
	{
		gdal.AllRegister();					  // Register all gdal drivers
		Dataset sourceDataset = gdal.Open(Filename, gdalconstConstants.GA_ReadOnly); //Reading raster dataset
		
		Driver sourceDriver=sourceDataset.GetDriver();
		// The dataset is opened only to obtain its driver. true is returned when Delete succeeds.
		sourceDataset.delete();  // closed first, so no open handle keeps the file from being deleted
		int status=sourceDriver.Delete(Filename);
		if(debug_flag)System.out.println("File Deletion Through GDAL : Fileanme = "+Filename+"\t Status = "+status);
		// Later GDAL calls in this class call gdal.AllRegister before opening, which registers the
		// drivers again.
		sourceDriver.Deregister();
		
		return status == gdalconstConstants.CE_None;
	}
	/* Updates the Progress Bar (on EDT) */
    @Override
    protected void process(List<Integer> Values) 
    {
    	// publish calls may be merged into one list, so only the latest value matters.
    	final int mostRecentValue = Values.get(Values.size() - 1);
        
    	/* applying eye-candy on edt */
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
    protected void done() {
        if(isCancelled()) 
        {
            if(debug_flag)System.out.println("PanSharp Experiment session cancelled by user. Closing Session...");
        } 
        else {
            try {
                // get() rethrows a failure from doInBackground as ExecutionException.
                Boolean status = get();
                if(debug_flag)System.out.println("PanSharp Completed with status: " + status);
            } catch (InterruptedException e) {
                e.printStackTrace();
                if(debug_flag)System.out.println("PanSharp FAILED - InterruptedException");
            } catch (ExecutionException e) {
                e.printStackTrace();
                if(debug_flag)System.out.println("PanSharp FAILED - ExecutionException");
            }
            if(debug_flag)System.out.println("PanSharp Experiment session ended.");
        }
    }
}
