/*
 * Runs a pan-sharpening job on a SwingWorker thread. An external gdalwarp call resamples a
 * multispectral GeoTIFF onto the panchromatic grid as a temporary VRT, and the VRT's first three
 * bands are then merged pixel by pixel with the pan band into a three-band RGB GeoTIFF.
 * doInBackground does the whole pipeline in order: remove old outputs, build the VRT and wait for
 * it, read every raster fully into direct buffers, compute, write, then delete the VRT. Along the
 * way it publishes percentages from 5 to 100, which process moves onto the shared JProgressBar.
 * The pan file supplies the output size, data type, projection and geotransform, and done reports
 * the final status.
 */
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

public class PanSharpYIQ extends SwingWorker<Boolean, Integer> 
{
	FileDetails inputMxGeoTiff ;
	FileDetails inputPanGeoTiff ;
	FileDetails outputPanSharpenGeoTiff;
	/**
	 * Shared with the UI; this class only touches it inside Runnables queued with
	 * SwingUtilities.invokeLater.
	 */
	JProgressBar ProgressBar ;
	int RegressionBlockSize = 5 ;
	
	/**
	 * Gates all diagnostic printing except the start and exit messages in doInBackground.
	 */
	boolean debug_flag = false  ;
	
	/**
	 * Only stores the references; the output FileDetails gets its file name overwritten when
	 * doInBackground runs.
	 */
	public PanSharpYIQ( FileDetails OutputPanSharpenGeoTiffFile, FileDetails InputPanGeoTiffFile, FileDetails InputMxGeoTiffFile, JProgressBar progressBar)
	{ 
		inputPanGeoTiff = InputPanGeoTiffFile ;
		inputMxGeoTiff = InputMxGeoTiffFile ;
		outputPanSharpenGeoTiff = OutputPanSharpenGeoTiffFile ;
		ProgressBar = progressBar ;
		
	}
	
	/**
	 * Returns true whenever it reaches the end; any uncaught exception instead ends the worker and
	 * surfaces in done as an ExecutionException from get.
	 */
	public Boolean doInBackground( )
	{   
		System.out.println("Running PanSharpYIQ Thread");
		long stTime = System.currentTimeMillis();
		
		// The bar is reset on the event dispatch thread because this method runs on a worker
		// thread.
		SwingUtilities.invokeLater( new Runnable()
					{ public void run( )
						{ 
							ProgressBar.setMinimum( 0 ) ;
							ProgressBar.setMaximum( 100 ) ;
							ProgressBar.setValue( 0 );
						}
					} ) ;

		if ( debug_flag ) System.out.println("Input Mx GeoTiff Filename = " + inputMxGeoTiff.getAbsoluteFileName() );
		if ( debug_flag ) System.out.println("Input Pan GeoTiff Filename = " + inputPanGeoTiff.getAbsoluteFileName() );
			
		// Takes everything from the last dot onward, so the multispectral name must contain a dot
		// or substring(-1) throws.
		String fileExtension = inputMxGeoTiff.getFileName() .substring(inputMxGeoTiff.getFileName().lastIndexOf(".") ) ;
		if ( debug_flag ) System.out.println("File Extension = " + fileExtension );

		// String.replace swaps every occurrence of the extension in the absolute path, e.g.
		// C:\img\scene.tif becomes C:\img\scene-PS-YIQ-SC.tif.
		outputPanSharpenGeoTiff.setFileName( new String( inputMxGeoTiff.getAbsoluteFileName() .replace( fileExtension, "-PS-YIQ-SC.tif" )  ) );
		if ( debug_flag ) System.out.println("Output PanSharp GeoTiff Filename = " + outputPanSharpenGeoTiff.getAbsoluteFileName() );
		
		try
		{
			if ( outputPanSharpenGeoTiff.getFileObject() !=null )
			{	if ( debug_flag ) System.out.println( " Existing Output PanSharp File = "+ outputPanSharpenGeoTiff.getFileObject().getAbsolutePath() + "\tFile existing Status = " + outputPanSharpenGeoTiff.getFileObject().exists()  ) ;
				// If deleteIfExists leaves the file in place, File.delete is tried as well;
				// exceptions are printed and swallowed, so the run continues either way.
				Files.deleteIfExists( outputPanSharpenGeoTiff.getFileObject().toPath( ) ) ;  // Does not throw exception if file not exists
				if ( outputPanSharpenGeoTiff.getFileObject().exists() ) 
				{
					outputPanSharpenGeoTiff.getFileObject().delete() ;
				}
			}
		}
		catch (Exception e) { e.printStackTrace( ); }
		
		// Build a VRT of the MX channels resampled to the Pan pixel size
		
		String MxSynthVRTfilename = new String( inputMxGeoTiff.getAbsoluteFileName() .replace( fileExtension, ".VRT" )  );
		File MxSynthVRTfileobject = new  File( MxSynthVRTfilename );

		try
		{ 
			if ( MxSynthVRTfileobject.exists() )
			{ 
				if ( debug_flag ) System.out.println( " Existing MX VRT File = "+ MxSynthVRTfileobject.getAbsolutePath() + "\tFile existing Status = " + MxSynthVRTfileobject.exists() ) ;
				Files.deleteIfExists( MxSynthVRTfileobject.toPath( ) ) ;
				if ( MxSynthVRTfileobject.exists() ) 
				{ 
					MxSynthVRTfileobject.delete() ; 
					
				}
			}
		}
		catch (Exception e) { e.printStackTrace( ); }
		
		// A backup to the explicit removal at the end: the JVM deletes the VRT on exit if that
		// removal did not happen.
		MxSynthVRTfileobject.deleteOnExit(); 
		
		// This is used when a VRT equivalent to Pan size is Built
		
	      gdal.AllRegister();

	      Dataset panDataset  = gdal.Open( inputPanGeoTiff.getAbsoluteFileName(), gdalconstConstants.GA_ReadOnly);
	      Driver panDriver = panDataset.GetDriver();
	      if ( debug_flag ) System.out.println("Driver: " + panDriver.getShortName() + "/" + panDriver.getLongName());
	     
	        double[] panGeoTransform = panDataset.GetGeoTransform();
	        if ( debug_flag ) System.out.println("Pixel Size = " + panGeoTransform[1] + " , " + panGeoTransform[5]);
	        if ( debug_flag ) System.out.println("Origin = " + panGeoTransform[0] + " , " + panGeoTransform[3]);
	        
	        // The pan's lower-right corner; with its origin it gives the -te extent below.
	        double panLrX = panGeoTransform[0] + panDataset.getRasterXSize() * panGeoTransform[1];
	        // With a negative pixel height this is the lowest y; e.g. origin (500000, 2000000),
	        // 1000 by 800 pixels of 2.5 and -2.5 give panLrX 502500 and panLrY 1998000.
	        double panLrY = panGeoTransform[3] + panDataset.getRasterYSize() * panGeoTransform[5];
	        // Only the geotransform and extent are needed here. The pan file is reopened later for pixel data.
	        panDataset.delete();
	        
	        ArrayList<String> ArgumentsList = new ArrayList<String>();
	        
			// gdalwarp runs through the Windows command shell, so the shell must be able to find
			// gdalwarp.exe.
			ArgumentsList.clear() ;	ArgumentsList.add( "cmd.exe" ) ;  ArgumentsList.add( "/C" ) ; 	ArgumentsList.add( "gdalwarp.exe" ) ; 
			ArgumentsList.add( "-of" ) ; 	ArgumentsList.add( "VRT" );
			// The pan pixel width is used for both x and y resolution, so the VRT pixels are
			// square.
			ArgumentsList.add( "-tr" ) ; 	ArgumentsList.add( Double.toString( panGeoTransform[1] ) ) ; 	ArgumentsList.add( Double.toString( panGeoTransform[1] ) ) ; 
			// -te takes the pan extent, so the VRT has the pan origin and size.
			ArgumentsList.add( "-te" ) ; 	ArgumentsList.add( Double.toString( panGeoTransform[0] ) ) ; 	ArgumentsList.add( Double.toString( panLrY ) ) ;
			// The -te order is xmin ymin xmax ymax; with the numbers above this gives 500000
			// 1998000 502500 2000000.
			ArgumentsList.add( Double.toString( panLrX ) ) ; 	ArgumentsList.add( Double.toString( panGeoTransform[3] ) ) ;
			// Cubic resampling applies when the multispectral pixels are interpolated onto the
			// finer pan grid.
			ArgumentsList.add( "-r" ) ; 	ArgumentsList.add( "cubic" );
			ArgumentsList.add( inputMxGeoTiff.getAbsoluteFileName() ) ;  ArgumentsList.add( MxSynthVRTfilename ) ;

			// execute hands the command to another SwingWorker; the spin loop that follows polls
			// isDone on this thread, so the VRT is finished before gdal.Open reads it.
			SwingWorker MxSynthVRT = new RunModule( ArgumentsList ) ;  MxSynthVRT.execute();       	        
	         // Wait until gdalwarp has written the VRT
	         while( !MxSynthVRT.isDone() );  
	         if ( debug_flag ) System.out.println("MX VRT Creation Over");	    

	         publish(5);

		     //***************************************************************************************************************************
		     //******************************** Open the MxSynth VRT For Over Sampling and working with MxSynth ****************************
		     //***************************************************************************************************************************
	        
	 		  gdal.AllRegister();
			  Dataset MxSynthVRTDataset  = gdal.Open(MxSynthVRTfilename, gdalconstConstants.GA_ReadOnly);
		      Driver MxSynthVRTDriver = MxSynthVRTDataset.GetDriver();
		      if ( debug_flag ) System.out.println("Driver:" + MxSynthVRTDriver.getShortName() + "/" + MxSynthVRTDriver.getLongName());
		      
		      int MxSynthVRTrasterCount = MxSynthVRTDataset.getRasterCount() ;//Returns the number  of Bands
			  int MxSynthVRTrasterXSize = MxSynthVRTDataset.getRasterXSize() ;
			  int MxSynthVRTrasterYSize = MxSynthVRTDataset.getRasterYSize() ;
			  // The type of band 1 is applied to every band, and it picks which buffer view and
			  // sample width are used below.
			  int MxSynthVRTrasterDataType = MxSynthVRTDataset.GetRasterBand(1).GetRasterDataType();
			  
			  Band [] MxSynthVRTBand = new Band[ MxSynthVRTrasterCount ];
			  for ( int bandNo=0; bandNo<MxSynthVRTrasterCount ; bandNo++ )
			  {
				  MxSynthVRTBand[ bandNo ] = MxSynthVRTDataset.GetRasterBand( bandNo+1 );	  	  
			  }
			  
			  if ( debug_flag ) System.out.println("MxSynthVRTDataset details for : " + MxSynthVRTfilename ) ;
			  for( int bandNo=0; bandNo<MxSynthVRTrasterCount;bandNo++) 
			  {
				 if ( debug_flag ) System.out.println("MxSynthVRTDataset Dataset Details : BAND[" + (bandNo+1) + "] -> " + " WIDTH="+MxSynthVRTrasterXSize+ " HEIGHT="+MxSynthVRTrasterYSize + " DataType = " + MxSynthVRTrasterDataType ) ;
			  }	
			 
			 
			 // From here on only bands 1 to 3 are used, taken as R, G and B to match the luminance
			 // weights; every later array is sized to 3.
			 MxSynthVRTrasterCount = 3;  // Considering only 3 bands for PanSharp
	      
	       gdal.AllRegister();
	        
		      panDataset  = gdal.Open(inputPanGeoTiff.getAbsoluteFileName(), gdalconstConstants.GA_ReadOnly);
		      panDriver = panDataset.GetDriver();
		      
		      if ( debug_flag ) System.out.println("Driver: " + panDriver.getShortName() + "/" + panDriver.getLongName());
		      
		      panDataset.getRasterCount() ;
			  int PanrasterXSize = panDataset.getRasterXSize() ;
			  int PanrasterYSize = panDataset.getRasterYSize() ;
			  int PanrasterDataType = panDataset.GetRasterBand(1).GetRasterDataType();
			  if (PanrasterDataType == gdalconstConstants.GDT_Int16) PanrasterDataType = gdalconstConstants.GDT_UInt16; // Int16 samples are read as UInt16
	 
			  // Only the first pan band takes part in the fusion.
			  Band PanBand = panDataset.GetRasterBand(1) ;
			  
			  if ( debug_flag ) System.out.println("panDataset details for : " + inputPanGeoTiff.getAbsoluteFileName() ) ;
			  if ( debug_flag ) System.out.println("WIDTH="+PanrasterXSize+ " HEIGHT="+PanrasterYSize + " DataType = " + PanrasterDataType ) ;
			
				 int MegaBytes = 1024*1024 ;
				 if ( debug_flag ) System.out.println( "Maximum available Memory in JVM(MB) = " + Runtime.getRuntime().maxMemory() / MegaBytes  );
				 if ( debug_flag ) System.out.println( "Total Memory(MB) = " + Runtime.getRuntime().totalMemory() / MegaBytes  ) ;
				 if ( debug_flag ) System.out.println( "Free Memory(MB) = " + Runtime.getRuntime().freeMemory() / MegaBytes );   
				 if ( debug_flag ) System.out.println( "Used Memory(MB) = " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / MegaBytes );  // how much memory the JVM is using

				
				 if ( debug_flag ) System.out.println("Proceeding in Raster Mode of IHS with Saturation Compensation") ;
				 
				 // Every raster is held whole in direct memory, outside the Java heap. Capacity is
				 // width times height times the type code, and for Byte and UInt16 the codes 1 and
				 // 2 equal their sample widths. A 10000 by 10000 UInt16 scene therefore needs
				 // seven buffers of 200 MB each.
				 ByteBuffer PanByteBuf = ByteBuffer.allocateDirect( PanrasterXSize * PanrasterYSize  *  PanrasterDataType ) ;
				 PanByteBuf.order( ByteOrder.nativeOrder() ) ;
				 if ( debug_flag ) System.out.println("PanByteBuf capcity = " + PanByteBuf.capacity() + "\tByte Order = " + PanByteBuf.order().toString() );
			
				 ByteBuffer [] MxSynthVRTByteBuf = new ByteBuffer[MxSynthVRTrasterCount] ;
				 for ( int bandNo=0; bandNo<MxSynthVRTByteBuf.length ; bandNo++ ) 
				 { 
					 MxSynthVRTByteBuf[ bandNo ] = ByteBuffer.allocateDirect(  MxSynthVRTrasterXSize * MxSynthVRTrasterYSize  *  MxSynthVRTrasterDataType ); 					 
					 MxSynthVRTByteBuf[ bandNo ].order( ByteOrder.nativeOrder() ) ; 
					 if ( debug_flag ) System.out.println("MxSynthVRTByteBuf capcity = " + MxSynthVRTByteBuf[bandNo].capacity() + "\tByte Order = " + MxSynthVRTByteBuf[bandNo].order().toString() );

				 } 
				 
				 
				 // Output buffers use the pan size and pan data type, so the result takes the
				 // pan's sample format, not the multispectral one.
				 ByteBuffer [] PanSharpByteBuf = new ByteBuffer[MxSynthVRTrasterCount] ;
				 for ( int bandNo=0; bandNo<PanSharpByteBuf.length ; bandNo++ ) 
				 { 
					 PanSharpByteBuf[ bandNo ] = ByteBuffer.allocateDirect( PanrasterXSize * PanrasterYSize  *  PanrasterDataType );
					 PanSharpByteBuf[ bandNo ].order( ByteOrder.nativeOrder() ) ; 
					 if ( debug_flag ) System.out.println("PanSharpByteBuf capcity = " + PanSharpByteBuf[bandNo].capacity() + "\tByte Order = " + PanSharpByteBuf[bandNo].order().toString() );
				 } 

				 
				 // These views are filled in below only for float or UInt16 data; Byte data is
				 // read and written through the byte buffers directly.
				 ShortBuffer[] MxSynthVRTShortBuf = new ShortBuffer[ MxSynthVRTrasterCount ] ;
				 ShortBuffer[] PanSharpShortBuf = new ShortBuffer[ MxSynthVRTrasterCount ]  ;
				 ShortBuffer   PanShortBuf = null ;

				 FloatBuffer[] MxSynthVRTFloatBuf = new FloatBuffer[ MxSynthVRTrasterCount ] ;
				 FloatBuffer[] PanSharpFloatBuf = new FloatBuffer[ MxSynthVRTrasterCount ]  ;
				 FloatBuffer   PanFloatBuf = null ;

				 
		     publish(10);	
		     for ( int bandNo = 0; bandNo < MxSynthVRTByteBuf.length; bandNo ++ )
				 {
					 MxSynthVRTByteBuf[ bandNo ].clear();
					 // ReadRaster_Direct on the warped VRT is where the resampling actually runs;
					 // flip then sets the limit to the bytes copied so the views made next cover
					 // exactly this data.
					 MxSynthVRTByteBuf[ bandNo ].put( MxSynthVRTBand[bandNo].ReadRaster_Direct( 0,0, MxSynthVRTrasterXSize,MxSynthVRTrasterYSize, MxSynthVRTrasterDataType) ) ;
					 MxSynthVRTByteBuf[ bandNo ].flip( ) ;
					 publish(10+(5*(bandNo+1)));
				 }
				 PanByteBuf.clear();
				 PanByteBuf.put( PanBand.ReadRaster_Direct( 0,0, PanrasterXSize,PanrasterYSize, PanrasterDataType) ) ;
				 PanByteBuf.flip( ) ;
				 // Progress so far is 15, 20 and 25 after the three bands, then 30 after the pan.
				 publish(30);
				 
		     // Data type code 4 is handled as 4-byte float samples
		     for ( int bNo=0 ; bNo < MxSynthVRTByteBuf.length; bNo++ )
				{	
					 // Views get the byte order the buffer has when they are created, which is why
					 // nativeOrder was set right after allocation.
					 if ( MxSynthVRTrasterDataType == 4 ) 
					 {
						 MxSynthVRTFloatBuf[bNo] = MxSynthVRTByteBuf[ bNo ].asFloatBuffer();
					 } 
				
					 else if ( MxSynthVRTrasterDataType == gdalconstConstants.GDT_UInt16  ) 
					 {
						 MxSynthVRTShortBuf[bNo] = MxSynthVRTByteBuf[ bNo ].asShortBuffer();
					 }
			
				 }
		    
		     for ( int bNo=0 ; bNo < MxSynthVRTByteBuf.length; bNo++ )
					{	
		    	 		// These views share memory with PanSharpByteBuf, so values written through
		    	 		// them end up in the byte buffers that are later written to the file.
		    	 		if ( PanrasterDataType == 4 ) 
						{ PanSharpFloatBuf[bNo] = PanSharpByteBuf[bNo].asFloatBuffer();}
					     	else if ( PanrasterDataType == gdalconstConstants.GDT_UInt16  ) 
						{ PanSharpShortBuf[bNo] = PanSharpByteBuf[bNo].asShortBuffer();}
				}
		    
			 if ( PanrasterDataType == 4 ) 
			 {	  PanFloatBuf = PanByteBuf.asFloatBuffer(); }	 	 
			 else if ( PanrasterDataType == gdalconstConstants.GDT_UInt16 ) 
			 { PanShortBuf = PanByteBuf.asShortBuffer();}
			
			 
			 double [] MxPixelValue  = new double[ MxSynthVRTrasterCount ] ; 
			 
			 // YIQ luminance weights for the R, G, B bands
			 double [] LuminanceRGBQuotient  = { 0.299,0.587,0.114 } ; 
			 
			 int MxSynthVRTstartPixel = 0;
			 int MxSynthVRTendPixel = 0 ;
			 int PanstartPixel = 0 ;
			 int PanendPixel = 0 ;
			 
	         if ( debug_flag ) System.out.println( "Pan Raster Size (X,Y) = (" + PanrasterXSize + ", "+ PanrasterYSize + ")" );
	         
	         // Rows and columns run over the smaller of the two sizes so indexes stay inside both
	         // buffers; output pixels outside that area keep the zero that allocateDirect fills
	         // in.
	         int ImageRows = MxSynthVRTrasterYSize > PanrasterYSize ? PanrasterYSize : MxSynthVRTrasterYSize ;
	         
	         int ImageCols = MxSynthVRTrasterXSize > PanrasterXSize ? PanrasterXSize : MxSynthVRTrasterXSize ;
	         
	         if ( debug_flag ) System.out.println( "MX Raster Size (X,Y) = (" + ImageCols + ", "+ ImageRows + ")" );

	         if ( debug_flag ) System.out.println( "PanSharp Raster Size (X,Y) = (" + MxSynthVRTrasterXSize + ", "+ MxSynthVRTrasterYSize + ")" );
	       		 
			 for ( int scanNo = 0; scanNo < ImageRows; scanNo++  )
			 {
				 if ( scanNo%100==0)
				 {	if ( debug_flag ) System.out.println("Scan No = " + scanNo );
				 	// Maps the loop onto 30 to 70 percent, e.g. row 500 of 1000 publishes 30 + 20
				 	// = 50.
				 	publish( 30+(int)( 40.0 * scanNo/ImageRows ) );
				 }
				 // Each raster keeps its own row start because the widths may differ; pixel index
				 // = row times width plus column, e.g. row 3, column 7 at width 1000 is 3007.
				 MxSynthVRTstartPixel = scanNo * MxSynthVRTrasterXSize ;
				 MxSynthVRTendPixel = MxSynthVRTstartPixel + MxSynthVRTrasterXSize ;
				 
				 PanstartPixel = scanNo * PanrasterXSize ;
				 PanendPixel = PanstartPixel + PanrasterXSize ;
				 
				 for ( int MxSynthVRTPixelNo = MxSynthVRTstartPixel, PanPixelNo = PanstartPixel, PixelNo = 0 ; PixelNo < ImageCols; MxSynthVRTPixelNo++, PanPixelNo++, PixelNo++  ) 
				{
					
					// Read Pan Pixel Values
					double PanPixelValue	;
					// The 0xFFFF mask reads a UInt16 as unsigned, so the short -1 gives 65535.
					if ( PanrasterDataType == 4 )
					{	PanPixelValue =  PanFloatBuf.get( PanPixelNo ) ; }
						else if ( PanrasterDataType == gdalconstConstants.GDT_UInt16 )
					{	PanPixelValue =  ( PanShortBuf.get( PanPixelNo ) & 0xFFFF ); }
					     else if ( PanrasterDataType == gdalconstConstants.GDT_Byte )
					{	PanPixelValue = PanByteBuf.get( PanPixelNo ); }	
						 else 
					{	PanPixelValue = 0 ; }
					
					// Read all Bands for the Pixels from MX Image
					for ( int bandNo = 0; bandNo < MxSynthVRTrasterCount ; bandNo ++ )	{
						if ( MxSynthVRTrasterDataType == 4 )
							{	MxPixelValue[ bandNo ] =  MxSynthVRTFloatBuf[bandNo].get( MxSynthVRTPixelNo ) ; }
								else if ( MxSynthVRTrasterDataType == gdalconstConstants.GDT_UInt16 )
							{	MxPixelValue[ bandNo ] =  ( MxSynthVRTShortBuf[bandNo].get( MxSynthVRTPixelNo ) & 0xFFFF );}
							    else if ( MxSynthVRTrasterDataType == gdalconstConstants.GDT_Byte )
							{	MxPixelValue[ bandNo ] = MxSynthVRTByteBuf[bandNo].get( MxSynthVRTPixelNo ); }	
								 else 
							{	MxPixelValue[ bandNo ] = 0 ; }
					}
					
					// Calculating the Luminance Value of MX pixels
					double LuminancePixelValue = 0 ;
					// Y is 0.299 R + 0.587 G + 0.114 B over the three bands read above.
					for (int bandNo =0 ; bandNo < MxSynthVRTrasterCount ; bandNo ++  )
					{	LuminancePixelValue += ( LuminanceRGBQuotient[ bandNo ] * MxPixelValue[ bandNo ] ) ;  }
					 
				   // Calculating Correction Factors Gaama1 and Gaama2
					 double Gaama1 = LuminancePixelValue / PanPixelValue  ;
					 // Each output band is Gaama1 times the band plus Gaama2, e.g. 194.82, 205.77
					 // and 183.88 for the example above. For UInt16 the clamped double goes to
					 // short through int, so 65535 is stored as bits 0xFFFF, fractions truncate
					 // toward zero, and a NaN becomes 0.
					 double Gaama2 = PanPixelValue - ( Gaama1 * LuminancePixelValue ) ;
					 
					 // Computing the PanSharp pixel values, negatives clamped to 0
					 for (int bandNo =0 ; bandNo < MxSynthVRTrasterCount ; bandNo ++  )
					 {
						// The float and byte clamps read back the value after the cast; the UInt16
						// one clamps the computed value to 0..65535 before it.
						if ( PanrasterDataType == 4 )
						{ 	PanSharpFloatBuf[ bandNo ].put( PanPixelNo,   (float) (( Gaama1 * MxPixelValue[ bandNo ]) + Gaama2)  ) ;
							if( PanSharpFloatBuf[bandNo].get( PanPixelNo ) < 0 ) {PanSharpFloatBuf[ bandNo ].put( PanPixelNo, (float)( 0 ) ) ; }	
						}
							else if ( PanrasterDataType == gdalconstConstants.GDT_UInt16 )
						{ 	PanSharpShortBuf[ bandNo ].put( PanPixelNo,   (short) Math.min( Math.max( ( Gaama1 * MxPixelValue[ bandNo ]) + Gaama2, 0 ), 65535 )  ) ;
						}
							else if ( PanrasterDataType == gdalconstConstants.GDT_Byte )
						{ 	PanSharpByteBuf[ bandNo ].put( PanPixelNo,   (byte) (( Gaama1 * MxPixelValue[ bandNo ]) + Gaama2)  ) ;
							if( PanSharpByteBuf[bandNo].get( PanPixelNo ) < 0 ) {PanSharpByteBuf[ bandNo ].put( PanPixelNo, (byte)( 0 ) ) ; }	
						}
					 
					 } 
					 
				} // End Internal FOR LOOP PixelNo;
			 
			 } // End External FOR LOOP scanNo;
			 
			 if ( PanrasterDataType == 4 )
			  { for (int bandNo =0 ; bandNo < MxSynthVRTrasterCount ; bandNo ++ ) { PanSharpFloatBuf[bandNo].flip();} }
				else if ( PanrasterDataType == gdalconstConstants.GDT_UInt16 )
			  { for (int bandNo =0 ; bandNo < MxSynthVRTrasterCount ; bandNo ++ ) { PanSharpShortBuf[bandNo].flip();} }
					else if ( PanrasterDataType == gdalconstConstants.GDT_Byte )
			  { for (int bandNo =0 ; bandNo < MxSynthVRTrasterCount ; bandNo ++ ) { PanSharpByteBuf[bandNo].flip();} } 
	         
			 
			 // Computation is done; the remaining 30 percent covers writing the file.
			 publish( 70 );
			  
  	         Driver targetDriver = gdal.GetDriverByName( "GTiff" );
	         // Options ask for a three-channel RGB TIFF with band values interleaved per pixel.
	         String [] params = new String [] { "PHOTOMETRIC=RGB", "INTERLEAVE=PIXEL", "PROFILE=GeoTIFF" } ; 

	         // Output size, band count (3) and data type come from the pan, not from the VRT.
	         Dataset targetDataset = targetDriver.Create( outputPanSharpenGeoTiff.getAbsoluteFileName(), PanrasterXSize, PanrasterYSize,  MxSynthVRTrasterCount, PanrasterDataType, params	        );

	         // Copying the pan projection and geotransform puts the result exactly on the pan
	         // grid.
	         targetDataset.SetProjection( panDataset.GetProjectionRef() );

	         targetDataset.SetGeoTransform( panDataset.GetGeoTransform() );


			for (int bandNo = 0 ; bandNo < MxSynthVRTrasterCount ; bandNo ++  )
			{
				// Writes from the byte buffer, which also holds the float or short results because
				// the views share its memory; the read-only copy shares that content too.
				targetDataset.GetRasterBand( bandNo + 1 ).WriteRaster_Direct( 0,0, PanrasterXSize, PanrasterYSize, PanrasterDataType, PanSharpByteBuf[bandNo].asReadOnlyBuffer() );
				targetDataset.FlushCache() ;
				panDataset.FlushCache() ;
				// Publishes 80, 90 and 100 as the three bands are written.
				publish( 70+((bandNo+1) * 10) );
			}
			
			publish( 100 );
			
			// Closing the dataset is what completes the GeoTIFF on disk.
			targetDataset.delete() ;
		
			MxSynthVRTDataset.delete();
			panDataset.delete();
			
		    try
			{ 
		    	// Repeats the removal done before the run, now that the VRT dataset is closed.
		    	if ( MxSynthVRTfileobject.exists() )
				{ 
		    		if ( debug_flag ) System.out.println( " Existing MX VRT File = "+ MxSynthVRTfileobject.getAbsolutePath() + "\tFile existing Status = " + MxSynthVRTfileobject.exists() ) ;
					Files.deleteIfExists( MxSynthVRTfileobject.toPath( ) ) ;
					if ( MxSynthVRTfileobject.exists() ) { MxSynthVRTfileobject.delete() ;}
				}
			}
			catch (Exception e) { e.printStackTrace( ); }
			
			long stopTime = System.currentTimeMillis();
			// Integer division reports whole seconds only.
			if ( debug_flag ) System.out.println("Total Time Taken for PanSharp YIQ-SC = " + ( stopTime - stTime )  /1000 + "\t seconds" );
			
			System.out.println("Exiting PanSharpYIQ Thread .....");
			return true ;
	         
	}// End Thread Logic
	
	
	
	
	/**
	 * Opens the file only to find its driver, closes it, then deletes the file through that
	 * driver. Returns true when the driver reports success. Deregister removes that driver from GDAL until
	 * AllRegister runs again.
	 */
	public boolean DeleteFileThroughGDAL( String Filename )
	{
		
		gdal.AllRegister();

        // The dataset is opened only to learn which driver owns the file.
        Dataset sourceDataset    = gdal.Open( Filename, gdalconstConstants.GA_ReadOnly  );
        Driver sourceDriver = sourceDataset.GetDriver();
        
    	sourceDataset.delete() ;  // closed first, so no open handle keeps the file from being deleted
    	int status =  sourceDriver.Delete( Filename ) ;

        if ( debug_flag ) System.out.println("File Deletion Through GDAL : Fileanme = " + Filename + "\t Status = " + status );
        
        
        sourceDriver.Deregister();

		// CE_None is GDAL's success code; any other status returns false.
		return status == gdalconstConstants.CE_None ;
	}
	
	
	/**
	 * Runs on the event dispatch thread with the values published since the last call. Because the
	 * published percentages only rise, the last one is the newest, and only that value is shown.
	 */
	protected void process( List<Integer> Values) 
   // Receive the result from publish and apply to the progress bar 
	{  	
        final int mostRecentValue = Values.get( Values.size( ) - 1 ) ;		
       
        SwingUtilities.invokeLater(new Runnable( )
              { public void run( )
                 {      ProgressBar.setValue( mostRecentValue );      }    	  	
       } );
       
        
    }
	
	/**
	 * Runs on the event dispatch thread after doInBackground ends or the worker is cancelled.
	 */
	protected void done() 
	{
		if ( isCancelled() ) {
			if ( debug_flag ) System.out.println("PanSharp Experiment session cancelled by user. Closing Session...");
		} else {
			try {
				// get returns true from doInBackground, or throws ExecutionException wrapping
				// whatever that method threw; both cases are only printed here.
				Boolean status = get();
				if ( debug_flag ) System.out.println("PanSharp Completed with status: " + status);

			} catch (InterruptedException e) {
				e.printStackTrace();
				if ( debug_flag ) System.out.println("PanSharp FAILED - InterruptedException");
			} catch (ExecutionException e) {
				e.printStackTrace();
				if ( debug_flag ) System.out.println("PanSharp FAILED - ExecutionException");
			}
			if ( debug_flag ) System.out.println("PanSharp Experiment session ended.");
		}
	}
	
	
}
