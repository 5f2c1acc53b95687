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
 * Builds a pan-sharpened three-band GeoTIFF from a Multispectral GeoTIFF and a Panchromatic
 * GeoTIFF. The MX bands are resampled to Pan resolution, and each fused pixel is MX plus a scaled
 * Pan detail term (sharpened Pan minus histogram-matched low-pass Pan). The work runs off the EDT
 * as a SwingWorker, and the fusion is split across eight worker segments.
 */
public class PanSharpHPF extends SwingWorker<Boolean, Integer>
{
	FileDetails inputMxGeoTiff;         //GeoTiff of the Multispectral bands
	FileDetails inputPanGeoTiff;        //GeoTiff of the Panchromatic band

	FileDetails outputPanSharpenGeoTiff; // GeoTiff of the PanSharpen file

	JProgressBar ProgressBar;
	int RegressionBlockSize = 3;

	//Allocate ByteBuffers which will be used to create Buffer objects 
	ByteBuffer PanByteBuf; // raw byte buffer used to hold Panchromatoc band
	ByteBuffer[] MxSynthVRTByteBuf;// raw byte buffer used to hold Synthetic Multispectral Resampled Band
	ByteBuffer[] PanSharpByteBuf;  // raw byte buffer used to hold PanSharp bands
	ByteBuffer PanLPFByteBuf;  // raw byte buffer used for LPF filtered Pan band
	ByteBuffer PanHPFByteBuf;  // raw byte buffer used for HPF filtered Pan band

	ShortBuffer PanShortBuf;
	ShortBuffer[] MxSynthVRTShortBuf;
	ShortBuffer[] PanSharpShortBuf;
	ShortBuffer PanLPFShortBuf;
	ShortBuffer PanHPFShortBuf;

	FloatBuffer PanFloatBuf;
	FloatBuffer[] MxSynthVRTFloatBuf;
	FloatBuffer[] PanSharpFloatBuf;
	FloatBuffer PanLPFFloatBuf;
	FloatBuffer PanHPFFloatBuf;

	// Variables to hold Multispectral Raster attributes
	int MxSynthVRTrasterCount;
	int MxSynthVRTrasterXSize;
	int MxSynthVRTrasterYSize;
	int MxSynthVRTrasterDataType;

	// Variables to hold Panchromatic Raster attributes
	int PanrasterCount;
	int PanrasterXSize;
	int PanrasterYSize;
	int PanrasterDataType;

	// Variables to hold Pan and Pan LPF Raster band Mean and StdDev
	double[] PanRasterMeanAndStdDev = new double[2]; // 0,1 = Mean,StdDev
	double[] PanLPFRasterMeanAndStdDev = new double[2]; // 0,1 = Mean,StdDev

	// Variables to hold Synthetic Multispectral Raster band Mean and StdDev for every band
	double[][] MxRasterMeanAndStdDev; // [BAND][0,1] = Mean,StdDev

	// class to hold band Statistics values
	class BandStaticstics {

		/**
		 * Single-element arrays, because the GDAL Java bindings return statistics and nodata
		 * through array out-parameters.
		 */
		Double[] NoDataValue = new Double[1];
		double[] min = new double[1];
		double[] max = new double[1];
		double[] mean = new double[1];
		double[] stddev = new double[1];
	}

	BandStaticstics PanBandStaticstics;
	BandStaticstics PanLPFBandStaticstics;
	BandStaticstics[] MxBandStaticstics;

	boolean debug_flag = false;
	//------------------------------------------------------------------------------------
	//Constructor
	public PanSharpHPF(FileDetails OutputPanSharpenGeoTiffFile, FileDetails InputPanGeoTiffFile, FileDetails InputMxGeoTiffFile, JProgressBar progressBar) {

		this.inputPanGeoTiff = InputPanGeoTiffFile;
		this.inputMxGeoTiff = InputMxGeoTiffFile;

		this.outputPanSharpenGeoTiff = OutputPanSharpenGeoTiffFile;

		this.ProgressBar = progressBar;

		this.PanBandStaticstics = new BandStaticstics();
		this.PanLPFBandStaticstics = new BandStaticstics();

	}

	//----------------------------------------------------------------------
	//Main Thread which Controls the PanSharp creation
	@Override
	public Boolean doInBackground() throws Exception
	{
		System.out.println("Running PanSharpHPF Thread");
		long stTime = System.currentTimeMillis();
		//Reset the Progress Bar
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				ProgressBar.setMinimum(0);
				ProgressBar.setMaximum(100);
				ProgressBar.setValue(0);
			}
		});


		//set the output GeoTiff file 
		if (debug_flag) {
			System.out.println("Input Mx GeoTiff Filename = " + this.inputMxGeoTiff.getAbsoluteFileName());
		}
		if (debug_flag) {
			System.out.println("Input Pan GeoTiff Filename = " + this.inputPanGeoTiff.getAbsoluteFileName());
		}

		// we have to get the file extension and then replace it with "-PS-xx.tif" which has to be output file name
		String fileExtension = this.inputMxGeoTiff.getFileName().substring(this.inputMxGeoTiff.getFileName().lastIndexOf("."));
		if (debug_flag) {
			System.out.println("File Extension = " + fileExtension);
		}

		// The output name is the MX input path with its extension replaced by "-PS-SFIM-HPF.tif".
		// A file name with no dot makes lastIndexOf return -1, and the substring call above throws
		// StringIndexOutOfBoundsException.
		this.outputPanSharpenGeoTiff.setFileName(new String(this.inputMxGeoTiff.getAbsoluteFileName().replace(fileExtension, "-PS-SFIM-HPF.tif")));
		if (debug_flag) {
			System.out.println("Output PanSharp GeoTiff Filename = " + this.outputPanSharpenGeoTiff.getAbsoluteFileName());
		}

		//If the outputFile already exists delete it
		try {
			if (this.outputPanSharpenGeoTiff.getFileObject() != null) {
				if (debug_flag) {
					System.out.println(" Existing Output PanSharp File = " + this.outputPanSharpenGeoTiff.getFileObject().getAbsolutePath() + "\tFile existing Status = " + this.outputPanSharpenGeoTiff.getFileObject().exists());
				}
				// If the file still exists after deleteIfExists, File.delete is tried as a second
				// attempt. Failures are only printed, so the run continues.
				Files.deleteIfExists(this.outputPanSharpenGeoTiff.getFileObject().toPath());
				if (this.outputPanSharpenGeoTiff.getFileObject().exists()) {
					this.outputPanSharpenGeoTiff.getFileObject().delete();
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}


		//set the VRT filename
		String MxSynthVRTfilename = new String(this.inputMxGeoTiff.getAbsoluteFileName().replace(fileExtension, ".VRT"));
		File MxSynthVRTfileobject = new File(MxSynthVRTfilename);
		//If the VRT file already exists delete it
		try {
			if (MxSynthVRTfileobject.exists()) {
				if (debug_flag) {
					System.out.println(" Existing MX VRT File = " + MxSynthVRTfileobject.getAbsolutePath() + "\tFile existing Status = " + MxSynthVRTfileobject.exists());
				}
				Files.deleteIfExists(MxSynthVRTfileobject.toPath());
				if (MxSynthVRTfileobject.exists()) {
					MxSynthVRTfileobject.delete();
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		// Removal at JVM exit backs up the explicit VRT deletion at the end of the run.
		MxSynthVRTfileobject.deleteOnExit();

		//Register all known configured GDAL drivers.
		gdal.AllRegister();

		// Pan is opened here only to read its geotransform, then closed. It is reopened below for
		// its pixels.
		Dataset panDataset = gdal.Open(inputPanGeoTiff.getAbsoluteFileName(), gdalconstConstants.GA_ReadOnly);
		Driver panDriver = panDataset.GetDriver();
		if (debug_flag) {
			System.out.println("Driver: " + panDriver.getShortName() + "/" + panDriver.getLongName());
		}

		// Index 1 is the pixel width and index 5 the pixel height. Indexes 0 and 3 are the origin.
		double[] panGeoTransform = panDataset.GetGeoTransform();
		//print some geoinfo like pixel size , origin etc
		if (debug_flag) {
			System.out.println("Pixel Size = " + panGeoTransform[1] + " , " + panGeoTransform[5]);
		}
		if (debug_flag) {
			System.out.println("Origin = " + panGeoTransform[0] + " , " + panGeoTransform[3]);
		}

		// The pan's lower-right corner; with its origin it gives the -te extent below.
		double panLrX = panGeoTransform[0] + panDataset.getRasterXSize() * panGeoTransform[1];
		double panLrY = panGeoTransform[3] + panDataset.getRasterYSize() * panGeoTransform[5];
		panDataset.delete();

		//---------------- Now we make a vrt which is resampled using the higher spacial resolution of the Pan
		//Make a Arraylist with the gdalwarp cmd and its arguments

		ArrayList<String> ArgumentsList = new ArrayList<String>();
		ArgumentsList.clear();

		// gdalwarp is launched through cmd.exe /C, so this step depends on a Windows shell with
		// gdalwarp.exe on the PATH.
		ArgumentsList.add("cmd.exe");
		ArgumentsList.add("/C");
		ArgumentsList.add("gdalwarp.exe");
		ArgumentsList.add("-of");
		ArgumentsList.add("VRT");
		ArgumentsList.add("-tr");
		// The Pan pixel width is passed as both the x and y target resolution, giving square
		// pixels at Pan resolution. Cubic resampling produces the synthetic MX bands.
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
		ArgumentsList.add(this.inputMxGeoTiff.getAbsoluteFileName());
		ArgumentsList.add(MxSynthVRTfilename);

		// Now we launch the RunModule for cmd  through Swing Worker 

		SwingWorker MxSynthVRT = new RunModule(ArgumentsList);
		// The loop below busy-waits until the warp has finished, because the VRT must exist before
		// it is opened.
		MxSynthVRT.execute();

		//wait until RunModule task completes
		while (!MxSynthVRT.isDone()) {
			// Wait for Module Task to complete
		}
		if (debug_flag) {
			System.out.println("MX VRT Creation Over");
		}

		//Update progress bar after completion of VRT Creation
		publish(5);

		//Open the Multispectral Synethetic MSS Image from the file
		gdal.AllRegister();
		Dataset MxSynthVRTDataset = gdal.Open(MxSynthVRTfilename, gdalconstConstants.GA_ReadOnly);
		Driver MxSynthVRTDriver = MxSynthVRTDataset.GetDriver();
		if (debug_flag) {
			System.out.println("Driver:" + MxSynthVRTDriver.getShortName() + "/" + MxSynthVRTDriver.getLongName());
		}

		this.MxSynthVRTrasterCount = MxSynthVRTDataset.getRasterCount();
		this.MxSynthVRTrasterXSize = MxSynthVRTDataset.getRasterXSize();
		this.MxSynthVRTrasterYSize = MxSynthVRTDataset.getRasterYSize();
		this.MxSynthVRTrasterDataType = MxSynthVRTDataset.GetRasterBand(1).GetRasterDataType();

		this.MxRasterMeanAndStdDev = new double[this.MxSynthVRTrasterCount][2];
		this.MxBandStaticstics = new BandStaticstics[this.MxSynthVRTrasterCount];


		Band[] MxSynthVRTBand = new Band[this.MxSynthVRTrasterCount];
		for (int bandNo = 0; bandNo < this.MxSynthVRTrasterCount; bandNo++) {
			MxSynthVRTBand[bandNo] = MxSynthVRTDataset.GetRasterBand(bandNo + 1);
			// Zero is declared nodata before ComputeStatistics, so empty borders do not pull down
			// the mean or stddev used in the fusion gain.
			MxSynthVRTBand[bandNo].SetNoDataValue(0);
			this.MxBandStaticstics[bandNo] = new BandStaticstics();
		}

		if (debug_flag) {
			System.out.println("MxSynthVRTDataset details for : " + MxSynthVRTfilename);
		}
		for (int bandNo = 0; bandNo < this.MxSynthVRTrasterCount; bandNo++) {
			MxSynthVRTBand[bandNo].GetNoDataValue(this.MxBandStaticstics[bandNo].NoDataValue);
			// The false argument asks GDAL for exact rather than approximate statistics.
			MxSynthVRTBand[bandNo].ComputeStatistics(false, this.MxBandStaticstics[bandNo].min, this.MxBandStaticstics[bandNo].max, this.MxBandStaticstics[bandNo].mean, this.MxBandStaticstics[bandNo].stddev);
			if (debug_flag) {
				System.out.println("MxSynthVRTDataset Dataset Details : BAND[" + (bandNo + 1) + "] -> " + " WIDTH=" + this.MxSynthVRTrasterXSize + " HEIGHT=" + this.MxSynthVRTrasterYSize + " DataType = " + gdal.GetDataTypeName(this.MxSynthVRTrasterDataType) + " NoDataValue = " + this.MxBandStaticstics[bandNo].NoDataValue[0] + " Min = " + this.MxBandStaticstics[bandNo].min[0] + " Max = " + this.MxBandStaticstics[bandNo].max[0] + " Mean = " + this.MxBandStaticstics[bandNo].mean[0] + " StdDev = " + this.MxBandStaticstics[bandNo].stddev[0]);
			}
		}

		// Statistics above cover every MX band, but from here on only the first three are
		// buffered, fused and written. The three-band output matches PHOTOMETRIC=RGB.
		this.MxSynthVRTrasterCount = 3;   //  VERY IMPORTANT TO TAKE ONLY THREE BANDS FOR PANSHARP

		//Open the input Pan GeoTiff Dataset from the file
		gdal.AllRegister();
		panDataset = gdal.Open(inputPanGeoTiff.getAbsoluteFileName(), gdalconstConstants.GA_ReadOnly);
		panDriver = panDataset.GetDriver();
		if (debug_flag) {
			System.out.println("Driver: " + panDriver.getShortName() + "/" + panDriver.getLongName());
		}

		this.PanrasterCount = panDataset.getRasterCount();
		this.PanrasterXSize = panDataset.getRasterXSize();
		this.PanrasterYSize = panDataset.getRasterYSize();
		this.PanrasterDataType = panDataset.GetRasterBand(1).GetRasterDataType();
		if (this.PanrasterDataType == gdalconstConstants.GDT_Int16) this.PanrasterDataType = gdalconstConstants.GDT_UInt16; // Int16 samples are read as UInt16

		Band PanBand = panDataset.GetRasterBand(1);
		// Zero is declared nodata here for the same reason as the MX bands.
		PanBand.SetNoDataValue(0);

		if (debug_flag) {
			System.out.println("panDataset details for : " + inputPanGeoTiff.getAbsoluteFileName());
		}
		PanBand.GetNoDataValue(this.PanBandStaticstics.NoDataValue);
		PanBand.ComputeStatistics(false, this.PanBandStaticstics.min, this.PanBandStaticstics.max, this.PanBandStaticstics.mean, this.PanBandStaticstics.stddev);
		if (debug_flag) {
			System.out.println("Pan Dataset Details -> WIDTH=" + this.PanrasterXSize + " HEIGHT=" + this.PanrasterYSize + " DataType = " + gdal.GetDataTypeName(this.PanrasterDataType) + " NoDataValue = " + this.PanBandStaticstics.NoDataValue[0] + " Min = " + this.PanBandStaticstics.min[0] + " Max = " + this.PanBandStaticstics.max[0] + " Mean = " + this.PanBandStaticstics.mean[0] + " StdDev = " + this.PanBandStaticstics.stddev[0]);
		}

		//Find out the available Heap Memory for use with the JVM with system runtime
		int MegaBytes = 1024 * 1024;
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

		if (debug_flag) {
			System.out.println("Proceeding in Raster Mode of Block SVR");
		}

		// The Pan, LPF and HPF buffers are direct and in native byte order, so GDAL's
		// ReadRaster_Direct and WriteRaster_Direct can use them as they are.
		this.PanByteBuf = ByteBuffer.allocateDirect(this.PanrasterXSize * this.PanrasterYSize * this.PanrasterDataType);
		this.PanByteBuf.order(ByteOrder.nativeOrder());

		this.PanLPFByteBuf = ByteBuffer.allocateDirect(this.PanrasterXSize * this.PanrasterYSize * this.PanrasterDataType);
		this.PanLPFByteBuf.order(ByteOrder.nativeOrder());

		this.PanHPFByteBuf = ByteBuffer.allocateDirect(this.PanrasterXSize * this.PanrasterYSize * this.PanrasterDataType);
		this.PanHPFByteBuf.order(ByteOrder.nativeOrder());


		if (debug_flag) {
			System.out.println("PanByteBuf capcity = " + PanByteBuf.capacity() + "\tByte Order = " + PanByteBuf.order().toString());
		}

		this.MxSynthVRTByteBuf = new ByteBuffer[this.MxSynthVRTrasterCount];
		this.PanSharpByteBuf = new ByteBuffer[this.MxSynthVRTrasterCount];
		for (int bandNo = 0; bandNo < this.MxSynthVRTrasterCount; bandNo++) {
			this.MxSynthVRTByteBuf[bandNo] = ByteBuffer.allocateDirect(this.MxSynthVRTrasterXSize * this.MxSynthVRTrasterYSize * this.MxSynthVRTrasterDataType);
			this.MxSynthVRTByteBuf[bandNo].order(ByteOrder.nativeOrder());

			if (debug_flag) {
				System.out.println("MxSynthVRTByteBuf capcity = " + this.MxSynthVRTByteBuf[bandNo].capacity() + "\tByte Order = " + this.MxSynthVRTByteBuf[bandNo].order().toString());
			}
		}
		for (int bandNo = 0; bandNo < this.MxSynthVRTrasterCount; bandNo++) {
			this.PanSharpByteBuf[bandNo] = ByteBuffer.allocateDirect(this.PanrasterXSize * this.PanrasterYSize * this.PanrasterDataType);
			this.PanSharpByteBuf[bandNo].order(ByteOrder.nativeOrder());

			if (debug_flag) {
				System.out.println("PanSharpByteBuf capcity = " + this.PanSharpByteBuf[bandNo].capacity() + "\tByte Order = " + this.PanSharpByteBuf[bandNo].order().toString());
			}
		}

		//Allocate ShortBuffer and FloatBuffers 
		this.MxSynthVRTShortBuf = new ShortBuffer[this.MxSynthVRTrasterCount];
		this.PanSharpShortBuf = new ShortBuffer[this.MxSynthVRTrasterCount];
		this.PanShortBuf = null;
		this.PanLPFShortBuf = null;
		this.PanHPFShortBuf = null;

		this.MxSynthVRTFloatBuf = new FloatBuffer[this.MxSynthVRTrasterCount];
		this.PanSharpFloatBuf = new FloatBuffer[this.MxSynthVRTrasterCount];
		this.PanFloatBuf = null;
		this.PanLPFShortBuf = null;
		this.PanHPFShortBuf = null;

		//Update progress bar after allocating the buffers
		publish(10);

		// we read each VRT band at a time into its buffer using the GDAL function ReadRaster_Direct()

		for (int bandNo = 0; bandNo < this.MxSynthVRTrasterCount; bandNo++) {
			//Put data into ByteBuffers
			this.MxSynthVRTByteBuf[bandNo].clear();
			// Each band is read whole, then flipped so its typed views start at position 0.
			this.MxSynthVRTByteBuf[bandNo].put(MxSynthVRTBand[bandNo].ReadRaster_Direct(0, 0, this.MxSynthVRTrasterXSize, this.MxSynthVRTrasterYSize, this.MxSynthVRTrasterDataType));
			this.MxSynthVRTByteBuf[bandNo].flip();
			// Three bands publish 15, 20 and 25.
			publish(10 + (5 * (bandNo + 1)));
		}

		this.PanByteBuf.clear();
		this.PanLPFByteBuf.clear();

		// Both buffers get the same Pan pixels. The LPF buffer is then filtered from the Pan
		// buffer, not from itself.
		this.PanByteBuf.put(PanBand.ReadRaster_Direct(0, 0, this.PanrasterXSize, this.PanrasterYSize, this.PanrasterDataType));
		this.PanLPFByteBuf.put(PanBand.ReadRaster_Direct(0, 0, this.PanrasterXSize, this.PanrasterYSize, this.PanrasterDataType));
		this.PanByteBuf.flip();
		this.PanLPFByteBuf.flip();

		publish(30);


		for (int bNo = 0; bNo < this.MxSynthVRTrasterCount; bNo++) {
			if (this.MxSynthVRTrasterDataType == 4) {
				this.MxSynthVRTFloatBuf[bNo] = this.MxSynthVRTByteBuf[bNo].asFloatBuffer();
			} else if (this.MxSynthVRTrasterDataType == gdalconstConstants.GDT_UInt16) {
				this.MxSynthVRTShortBuf[bNo] = this.MxSynthVRTByteBuf[bNo].asShortBuffer();
			} else if (this.MxSynthVRTrasterDataType == gdalconstConstants.GDT_Byte) {
			}
		}

		for (int bNo = 0; bNo < this.MxSynthVRTrasterCount; bNo++) {
			if (this.PanrasterDataType == 4) {
				this.PanSharpFloatBuf[bNo] = this.PanSharpByteBuf[bNo].asFloatBuffer();
			} else if (this.PanrasterDataType == gdalconstConstants.GDT_UInt16) {
				this.PanSharpShortBuf[bNo] = this.PanSharpByteBuf[bNo].asShortBuffer();
			} else if (this.MxSynthVRTrasterDataType == gdalconstConstants.GDT_Byte) {
			}
		}

		if (this.PanrasterDataType == 4) {
			this.PanFloatBuf = this.PanByteBuf.asFloatBuffer();
		} else if (this.PanrasterDataType == gdalconstConstants.GDT_UInt16) {
			this.PanShortBuf = this.PanByteBuf.asShortBuffer();
		} else if (this.PanrasterDataType == gdalconstConstants.GDT_Byte) {
		}

		if (this.PanrasterDataType == 4) {
			this.PanLPFFloatBuf = this.PanLPFByteBuf.asFloatBuffer();
		} else if (this.PanrasterDataType == gdalconstConstants.GDT_UInt16) {
			this.PanLPFShortBuf = this.PanLPFByteBuf.asShortBuffer();
		} else if (this.PanrasterDataType == gdalconstConstants.GDT_Byte) {
		}

		if (this.PanrasterDataType == 4) {
			this.PanHPFFloatBuf = this.PanHPFByteBuf.asFloatBuffer();
		} else if (this.PanrasterDataType == gdalconstConstants.GDT_UInt16) {
			this.PanHPFShortBuf = this.PanHPFByteBuf.asShortBuffer();
		} else if (this.PanrasterDataType == gdalconstConstants.GDT_Byte) {
		}

		//Now apply the Low Pass Filter

		//5x5 Flat Kernel for LPF
		double[][] Flat5x5LPFKernelMatrix =
			{
				{1.0, 1.0, 1.0, 1.0, 1.0},
				{1.0, 1.0, 1.0, 1.0, 1.0},
				{1.0, 1.0, 1.0, 1.0, 1.0},
				{1.0, 1.0, 1.0, 1.0, 1.0},
				{1.0, 1.0, 1.0, 1.0, 1.0}
			};

		//Apply the flat Filter to fill the Low Pass Filtered Pan buffer
		if (this.PanrasterDataType == 4) {
			// The low-pass output replaces the copy of Pan held in the LPF buffer. Every pixel is
			// rewritten.
			ApplyFilter2SingleBand(Flat5x5LPFKernelMatrix, this.PanFloatBuf, this.PanLPFFloatBuf, this.PanrasterXSize, this.PanrasterYSize, true);
		} else if (this.PanrasterDataType == gdalconstConstants.GDT_UInt16) {
			ApplyFilter2SingleBand(Flat5x5LPFKernelMatrix, this.PanShortBuf, this.PanLPFShortBuf, this.PanrasterXSize, this.PanrasterYSize, true);
		} else if (this.PanrasterDataType == gdalconstConstants.GDT_Byte) {
			ApplyFilter2SingleBand(Flat5x5LPFKernelMatrix, this.PanByteBuf, this.PanLPFByteBuf, this.PanrasterXSize, this.PanrasterYSize, true);
		}


		publish(35);

		// We write out the Low PassFiltered GeoTif to compute its statistics used for Histograme Matching

		// Create Band Driver 
		Driver PanLPFDriver = gdal.GetDriverByName("GTiff");
		// Set the output file options
		String[] PanLPFparams = new String[]{"PHOTOMETRIC=MINISBLACK", "PROFILE=GeoTIFF",};

		// The LPF band is written to a temporary PanLPF.tif in the output folder only so GDAL can
		// compute its statistics.
		Dataset PanLPFDataset = PanLPFDriver.Create(new String(this.outputPanSharpenGeoTiff.getFileObject().getParent() + File.separator + "PanLPF.tif"), this.PanrasterXSize, this.PanrasterYSize, this.PanrasterCount, this.PanrasterDataType, PanLPFparams);
		PanLPFDataset.SetProjection(panDataset.GetProjectionRef());
		PanLPFDataset.SetGeoTransform(panDataset.GetGeoTransform());

		PanLPFDataset.GetRasterBand(1).WriteRaster_Direct(0, 0, this.PanrasterXSize, this.PanrasterYSize, this.PanrasterDataType, PanLPFByteBuf.asReadOnlyBuffer());
		PanLPFDataset.FlushCache();


		Band PanLPFBand = PanLPFDataset.GetRasterBand(1);
		// Zero is declared nodata before the statistics, so zero pixels are left out of the mean
		// and stddev.
		PanLPFBand.SetNoDataValue(0);

		if (debug_flag) {
			System.out.println("PanLPFDataset details for : " + PanLPFDataset.GetFileList());
		}
		PanLPFBand.GetNoDataValue(this.PanLPFBandStaticstics.NoDataValue);
		PanLPFBand.ComputeStatistics(false, this.PanLPFBandStaticstics.min, this.PanLPFBandStaticstics.max, this.PanLPFBandStaticstics.mean, this.PanLPFBandStaticstics.stddev);
		if (debug_flag) {
			System.out.println("PanLPF Dataset Details -> WIDTH=" + this.PanrasterXSize + " HEIGHT=" + this.PanrasterYSize + " DataType = " + gdal.GetDataTypeName(this.PanrasterDataType) + " NoDataValue = " + this.PanLPFBandStaticstics.NoDataValue[0] + " Min = " + this.PanLPFBandStaticstics.min[0] + " Max = " + this.PanLPFBandStaticstics.max[0] + " Mean = " + this.PanLPFBandStaticstics.mean[0] + " StdDev = " + this.PanLPFBandStaticstics.stddev[0]);
		}

		//Now we want to delete the Low Pass Filtered tiff file as it is not required and we have the data in memory

		try {
			// The file name is read while the dataset is still open.
			String PanLPFDatasetFilename = PanLPFDataset.GetFileList().get(0).toString();
			if (debug_flag) {
				System.out.println("PanLPFDataset Filename = " + PanLPFDatasetFilename);
			}
			// The dataset is closed before its file is deleted, so GDAL no longer holds the file.
			PanLPFDataset.delete();
			if (debug_flag) {
				System.out.println(" Existing PanLPFDataset File = " + PanLPFDatasetFilename + "\tFile existing Status = " + new File(PanLPFDatasetFilename).exists());
			}
			Files.deleteIfExists(new File(PanLPFDatasetFilename).toPath());

			// Removes the .aux.xml side file where ComputeStatistics stored the LPF statistics.
			String PanLPFDatasetXMLFilename = new String(PanLPFDatasetFilename + ".aux.xml");
			if (new File(PanLPFDatasetXMLFilename).exists()) {
				Files.deleteIfExists(Paths.get(PanLPFDatasetXMLFilename));
			}

		} catch (Exception exception) {
			exception.printStackTrace();
		}


		//Histogram match the LPF PAN to the PAN statistics, then the difference between 
		// the HPF PAN and the LPF PAN is added to the Resampled MX
		publish(40);
		// Must follow the LPF statistics above and precede the fusion segments, which read the
		// matched LPF values.
		ApplyHistogramMatch();
		publish(45);

		//3X3 Sharpening Matrix Kernel
		double[][] Convolution3x3SharpKernelMatrix =
			{
				{-1.0, -1.0, -1.0},
				{-1.0, 20.0, -1.0},
				{-1.0, -1.0, -1.0}
			};

		if (this.PanrasterDataType == 4) {
			// The centre weight 20 minus the eight -1 weights sums to 12, so a flat area of value
			// v filters to 12v/12 = v, while edges are boosted. The source is PanFloatBuf,
			// PanShortBuf or PanByteBuf, none of which has been altered by the LPF or the
			// histogram match.
			ApplyFilter2SingleBand(Convolution3x3SharpKernelMatrix, this.PanFloatBuf, this.PanHPFFloatBuf, this.PanrasterXSize, this.PanrasterYSize, true);
		} else if (this.PanrasterDataType == gdalconstConstants.GDT_UInt16) {
			ApplyFilter2SingleBand(Convolution3x3SharpKernelMatrix, this.PanShortBuf, this.PanHPFShortBuf, this.PanrasterXSize, this.PanrasterYSize, true);
		} else if (this.PanrasterDataType == gdalconstConstants.GDT_Byte) {
			ApplyFilter2SingleBand(Convolution3x3SharpKernelMatrix, this.PanByteBuf, this.PanHPFByteBuf, this.PanrasterXSize, this.PanrasterYSize, true);
		}

		publish(50);

		//Now we are going to break up the total image into a serial of image segments which will be processed by seperate threads
		//A thread will be created for the segment and launched together.

		int totalSegments = 8;
		boolean threadComletedFlag = false;

		int startRow = 0;
		int endRow = this.PanrasterYSize;

		//Declare an array of Image Fusion SwingWorker Tasks
		FuseImageSegment[] fuseImageSegment;
		fuseImageSegment = new FuseImageSegment[totalSegments];

		//Create segments and launch tasks
		for (int segNo = 0; segNo < totalSegments; segNo++) {

			// The product is taken before dividing, so consecutive segments share boundaries with
			// no gap or overlap. With 1003 rows and 8 segments, segment 6 ends at 6*1003/8...
			// 7*1003/8 = 877, and segment 7 starts there.
			startRow = segNo * (this.PanrasterYSize) / totalSegments;
			endRow = (segNo + 1) * (this.PanrasterYSize) / totalSegments;
			// The last segment is forced to end on the final row whatever the integer division
			// left over.
			if (segNo == totalSegments - 1) {
				endRow = this.PanrasterYSize;
			}

			//set the update progress flag when segNo == 0
			if (segNo == 0) {
				// Only segment 0 reports progress, so the bar follows a single segment instead of
				// jumping between eight of them.
				fuseImageSegment[segNo] = new FuseImageSegment(startRow, endRow, true);
				fuseImageSegment[segNo].execute();
			} else {
				fuseImageSegment[segNo] = new FuseImageSegment(startRow, endRow, false);
				fuseImageSegment[segNo].execute();
			}

		}

		//See if they have all completed
		do {
			// All segments must report isDone before the buffers are written out.
			threadComletedFlag = fuseImageSegment[0].isDone();
			if (totalSegments > 1) {
				for (int segNo = 1; segNo < totalSegments; segNo++) {
					threadComletedFlag = threadComletedFlag && fuseImageSegment[segNo].isDone();
				}
			}
			try {
				// Completion is only checked every 20 seconds, so the output write can start up to
				// 20 seconds after the last segment ends.
				Thread.sleep(20000); // 20 seconds time is fixed Polling interval
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		while (!threadComletedFlag);
		// get() throws for a segment that failed, so unfused rows are never written out as a result.
		for (int segNo = 0; segNo < totalSegments; segNo++) fuseImageSegment[segNo].get();
		//-------------------------------------------------------------------------------------------------


		if (this.PanrasterDataType == 4) {
			for (int bandNo = 0; bandNo < this.MxSynthVRTrasterCount; bandNo++) {
				//Flip to make it readable again
				this.PanSharpFloatBuf[bandNo].flip();
			}
		} else if (this.PanrasterDataType == gdalconstConstants.GDT_UInt16) {
			for (int bandNo = 0; bandNo < this.MxSynthVRTrasterCount; bandNo++) {
				//Flip to make it readable again
				this.PanSharpShortBuf[bandNo].flip();
			}
		} else if (this.PanrasterDataType == gdalconstConstants.GDT_Byte) {
			for (int bandNo = 0; bandNo < this.MxSynthVRTrasterCount; bandNo++) {
				//Flip to make it readable again
				this.PanSharpByteBuf[bandNo].flip();
			}
		}


		//At this stage the Image Fusion is complete and we have to write the data to the target GeoTif file

		publish(70);

		// Create Band Driver 
		Driver targetDriver = gdal.GetDriverByName("GTiff");
		// Set the output file options
		String[] params = new String[]{"PHOTOMETRIC=RGB", "INTERLEAVE=PIXEL", "PROFILE=GeoTIFF",};

		// The output has the Pan size and data type, with one band per fused MX band, stored
		// pixel-interleaved.
		Dataset targetDataset = targetDriver.Create(this.outputPanSharpenGeoTiff.getAbsoluteFileName(), this.PanrasterXSize, this.PanrasterYSize, this.MxSynthVRTrasterCount, this.PanrasterDataType, params);
		targetDataset.SetProjection(panDataset.GetProjectionRef());
		targetDataset.SetGeoTransform(panDataset.GetGeoTransform());

		for (int bandNo = 0; bandNo < this.MxSynthVRTrasterCount; bandNo++) {
			// A read-only view is passed so GDAL reads from position 0 without moving the source
			// buffer's position.
			targetDataset.GetRasterBand(bandNo + 1).WriteRaster_Direct(0, 0, this.PanrasterXSize, this.PanrasterYSize, this.PanrasterDataType, this.PanSharpByteBuf[bandNo].asReadOnlyBuffer());
			targetDataset.FlushCache();
			panDataset.FlushCache();
			//Update Progress Bar - no need to call the setValue function as that will be invoked from the publish method
			publish(70 + (10 * (bandNo + 1)));
		}

		//Now we free the resources consumed by the dataset
		publish(100);
		// The datasets are closed before the temporary files are removed.
		targetDataset.delete();
		MxSynthVRTDataset.delete();
		panDataset.delete();

		//lets clean up some temporary files that were generated 
		try {
			//delete the Pan File inXML Format
			String PanDatasetXMLFilename = new String(this.inputPanGeoTiff.getAbsoluteFileName() + ".aux.xml");
			// Removes the .aux.xml that ComputeStatistics wrote beside the Pan input.
			if (new File(PanDatasetXMLFilename).exists()) {
				Files.deleteIfExists(Paths.get(PanDatasetXMLFilename));
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		//If the VRT file still exists delete it
		try {
			// The VRT is deleted now, not just at exit.
			if (MxSynthVRTfileobject.exists()) {
				if (debug_flag) {
					System.out.println(" Existing MX VRT File = " + MxSynthVRTfileobject.getAbsolutePath() + "\tFile existing Status = " + MxSynthVRTfileobject.exists());
				}
				Files.deleteIfExists(MxSynthVRTfileobject.toPath());
				if (MxSynthVRTfileobject.exists()) {
					MxSynthVRTfileobject.delete();
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		long stopTime = System.currentTimeMillis();
		if (debug_flag) {
			System.out.println("Total Time Taken for PanSharp = " + (stopTime - stTime) / 1000 + "\t seconds");
		}
		System.out.println("Exiting PanSharpHPF Thread .....");
		return true;
	}

	//---------------------------------------------------------------------------------------------
	//Placeholder which does nothing
	public void SetAllFileObjectsToNULL()
	{
	}

	//---------------------------------------------------------------------------------------------
	//Apply Filter Method
	public boolean ApplyFilter2SingleBand(double[][] FilterKernelMatrix, FloatBuffer InputBuf, FloatBuffer OutputBuf, int InputRasterXSize, int InputRasterYSize, boolean NormalizeFlag)
	{
		// Convolves one band with the kernel and writes every output pixel by absolute index, so
		// OutputBuf's position is never moved. A window of FilterKernelSize scan lines is kept in
		// InputImageDataArray and shifted up one row per output row. Row N of the output is
		// centred on window row FilterKernelSize/2. Kernels are assumed square with an odd size.
		int FilterKernelSize = FilterKernelMatrix.length;
		double FilterNormalizationConstant = 0;

		//Calculate the Normalization Constant
		for (int i = 0; i < FilterKernelMatrix.length; i++) {
			for (int j = 0; j < FilterKernelMatrix[0].length; j++) {
				FilterNormalizationConstant += FilterKernelMatrix[i][j];
			}

		}

		// A kernel whose weights sum below 1 is divided by 1 instead, so a zero-sum kernel does
		// not cause a divide by zero. With NormalizeFlag false the sum is ignored. For the 5x5
		// flat kernel the divisor is 25, which makes the output the plain 25-pixel mean.
		FilterNormalizationConstant = (FilterNormalizationConstant < 1.0) ? 1.0 : FilterNormalizationConstant;
		FilterNormalizationConstant = NormalizeFlag ? FilterNormalizationConstant : 1.0;

		if (debug_flag) {
			System.out.println("Filter Kernel Size = " + FilterKernelSize);
		}

		if (debug_flag) {
			System.out.println("Filter Normalization Constatnt = " + FilterNormalizationConstant);
		}

		// Holds exactly FilterKernelSize scan lines of the input. Pixel values are copied here so
		// the filter never reads OutputBuf back.
		float[][] InputImageDataArray = new float[FilterKernelSize][InputRasterXSize];

		// Here as we start from the first scan line, the preceeding scan lines are also given the valies of actual first Line

		//Read ScanLine into the Array  
		for (int scanNo = 0; scanNo < (FilterKernelSize - 1) / 2 + 1; scanNo++) {

			//Read ScanLine into the Array  
			InputBuf.position(0);
			// The position is reset before every read, so all of the first (k-1)/2+1 window rows
			// hold image row 0. This replicates the top edge. For k=5, window rows 0, 1 and 2 all
			// hold row 0.
			InputBuf.get(InputImageDataArray[scanNo], 0, InputRasterXSize);
		}

		//Now we fill in the rest of the Filter Kernel size to load and prepare for the operation
		for (int scanNo = (FilterKernelSize - 1) / 2 + 1; scanNo < FilterKernelSize - 1; scanNo++) {
			// Continues reading from where the last top-edge read stopped. For k=5, window row 3
			// gets image row 1, and the first pass of the row loop then fills window row 4 with
			// image row 2.
			InputBuf.get(InputImageDataArray[scanNo], 0, InputRasterXSize);
		}

		// The data will be loaded in the array by cycling it.
		for (int rowNo = 0; rowNo < InputRasterYSize; rowNo++) {

			int startPixelIndex = rowNo * (InputRasterXSize);
			int endPixelIndex = startPixelIndex + (InputRasterXSize);

			//Read ScanLine into the Array  
			if (rowNo < InputRasterYSize - ((FilterKernelSize - 1) / 2)) {
				// Stops reading (k-1)/2 rows before the end. The last window row then keeps its
				// previous contents, so the bottom edge repeats the final image row.
				InputBuf.get(InputImageDataArray[FilterKernelSize - 1], 0, InputRasterXSize);
			}

			//----------------------------------------------------------------------
			//apply the Kernel to the neighbouring pixels of the pivot pixel

			int colNo = startPixelIndex;
			int pixelNo = 0; //tracks the pixel number in the Scanline within the XSize 
			double FilteredPixel;
			while (colNo < endPixelIndex) {

				FilteredPixel = 0.0;
				for (int i = -(FilterKernelSize / 2); i <= FilterKernelSize / 2; i++) {
					for (int j = -(FilterKernelSize / 2); j <= FilterKernelSize / 2; j++) {
						if (pixelNo + j < 0) {
							// Left of the image, the pivot's own column is used in place of the
							// missing pixel.
							FilteredPixel = FilteredPixel + ((InputImageDataArray[i + (FilterKernelSize / 2)][pixelNo]) * FilterKernelMatrix[i + (FilterKernelSize / 2)][j + (FilterKernelSize / 2)]);
						} else if (pixelNo + j >= InputRasterXSize) {
							// Right of the image, the last column is repeated.
							FilteredPixel = FilteredPixel + ((InputImageDataArray[i + (FilterKernelSize / 2)][InputRasterXSize - 1]) * FilterKernelMatrix[i + (FilterKernelSize / 2)][j + (FilterKernelSize / 2)]);
						} else {
							FilteredPixel = FilteredPixel + ((InputImageDataArray[i + (FilterKernelSize / 2)][pixelNo + j]) * FilterKernelMatrix[i + (FilterKernelSize / 2)][j + (FilterKernelSize / 2)]);
						}
					}
				}

				//Apply Thresholding
				if (FilteredPixel < 0.0) {
					// Negative sums are clipped to 0 before normalizing. Sharpening kernels
					// therefore give 0 rather than a negative value next to strong edges.
					FilteredPixel = 0.0;
				}
				//Thresholding ends            

				//Normalize the Filtered Pixel value and load it into the outputBuf Pixel position
				FilteredPixel = (FilteredPixel / (FilterNormalizationConstant));
				// The value is cast straight to the buffer type. Fractions are truncated, not
				// rounded.
				OutputBuf.put(colNo, (float) (FilteredPixel));

				colNo = colNo + 1;
				pixelNo = pixelNo + 1;

			}

			//Rotate the InputImageDataArray from n-1 to 0th Row for cycling the buffer for next filtering operation
			for (int scanNo = 0; scanNo < FilterKernelSize - 1; scanNo++) {
				// Shifts window rows up by one. The last row is refilled at the top of the next
				// pass, or left as it is near the bottom edge.
				System.arraycopy(InputImageDataArray[scanNo + 1], 0, InputImageDataArray[scanNo], 0, InputRasterXSize);
			}

		}
		return true;
	}

	//---------------------------------------------------------------------------------------------
	//Apply Filter Method variant for ShortBuffer
	public boolean ApplyFilter2SingleBand(double[][] FilterKernelMatrix, ShortBuffer InputBuf, ShortBuffer OutputBuf, int InputRasterXSize, int InputRasterYSize, boolean NormalizeFlag)
	{
		// Same window scheme as the float variant, for ShortBuffer data. The (short) cast below
		// truncates toward zero.
		int FilterKernelSize = FilterKernelMatrix.length;
		double FilterNormalizationConstant = 0;

		//Calculate the Normalization Constant
		for (int i = 0; i < FilterKernelMatrix.length; i++) {
			for (int j = 0; j < FilterKernelMatrix[0].length; j++) {
				FilterNormalizationConstant += FilterKernelMatrix[i][j];
			}

		}

		FilterNormalizationConstant = (FilterNormalizationConstant < 1.0) ? 1.0 : FilterNormalizationConstant;
		FilterNormalizationConstant = NormalizeFlag ? FilterNormalizationConstant : 1.0;

		if (debug_flag) {
			System.out.println("Filter Kernel Size = " + FilterKernelSize);
		}

		if (debug_flag) {
			System.out.println("Filter Normalization Constatnt = " + FilterNormalizationConstant);
		}

		short[][] InputImageDataArray = new short[FilterKernelSize][InputRasterXSize];

		// Here as we start from the first scan line, the preceeding scan lines are also given the valies of actual first Line

		//Read ScanLine into the Array  
		for (int scanNo = 0; scanNo < (FilterKernelSize - 1) / 2 + 1; scanNo++) {

			//Read ScanLine into the Array  
			InputBuf.position(0);
			InputBuf.get(InputImageDataArray[scanNo], 0, InputRasterXSize);
		}

		//Now we fill in the rest of the Filter Kernel size to load and prepare for the operation
		for (int scanNo = (FilterKernelSize - 1) / 2 + 1; scanNo < FilterKernelSize - 1; scanNo++) {
			InputBuf.get(InputImageDataArray[scanNo], 0, InputRasterXSize);
		}

		// The data will be loaded in the array by cycling it.
		for (int rowNo = 0; rowNo < InputRasterYSize; rowNo++) {

			int startPixelIndex = rowNo * (InputRasterXSize);
			int endPixelIndex = startPixelIndex + (InputRasterXSize);

			//Read ScanLine into the Array  
			if (rowNo < InputRasterYSize - ((FilterKernelSize - 1) / 2)) {
				InputBuf.get(InputImageDataArray[FilterKernelSize - 1], 0, InputRasterXSize);
			}

			//----------------------------------------------------------------------
			//apply the Kernel to the neighbouring pixels of the pivot pixel

			int colNo = startPixelIndex;
			int pixelNo = 0; //tracks the pixel number in the Scanline within the XSize 
			double FilteredPixel;
			while (colNo < endPixelIndex) {

				FilteredPixel = 0.0;
				for (int i = -(FilterKernelSize / 2); i <= FilterKernelSize / 2; i++) {
					for (int j = -(FilterKernelSize / 2); j <= FilterKernelSize / 2; j++) {
						if (pixelNo + j < 0) {
							FilteredPixel = FilteredPixel + ((InputImageDataArray[i + (FilterKernelSize / 2)][pixelNo] & 0xFFFF) * FilterKernelMatrix[i + (FilterKernelSize / 2)][j + (FilterKernelSize / 2)]);
						} else if (pixelNo + j >= InputRasterXSize) {
							FilteredPixel = FilteredPixel + ((InputImageDataArray[i + (FilterKernelSize / 2)][InputRasterXSize - 1] & 0xFFFF) * FilterKernelMatrix[i + (FilterKernelSize / 2)][j + (FilterKernelSize / 2)]);
						} else {
							FilteredPixel = FilteredPixel + ((InputImageDataArray[i + (FilterKernelSize / 2)][pixelNo + j] & 0xFFFF) * FilterKernelMatrix[i + (FilterKernelSize / 2)][j + (FilterKernelSize / 2)]);
						}
					}
				}

				//Apply Thresholding
				if (FilteredPixel < 0.0) {
					FilteredPixel = 0.0;
				}
				//Thresholding ends            

				//Normalize the Filtered Pixel value and load it into the outputBuf Pixel position
				FilteredPixel = (FilteredPixel / (FilterNormalizationConstant));
				OutputBuf.put(colNo, (short) (FilteredPixel));

				colNo = colNo + 1;
				pixelNo = pixelNo + 1;

			}

			//Rotate the InputImageDataArray from n-1 to 0th Row for cycling the buffer for next filtering operation
			for (int scanNo = 0; scanNo < FilterKernelSize - 1; scanNo++) {
				System.arraycopy(InputImageDataArray[scanNo + 1], 0, InputImageDataArray[scanNo], 0, InputRasterXSize);
			}

		}
		return true;
	}

	//---------------------------------------------------------------------------------------------
	//Apply Filter Method variant for ByteBuffer
	public boolean ApplyFilter2SingleBand(double[][] FilterKernelMatrix, ByteBuffer InputBuf, ByteBuffer OutputBuf, int InputRasterXSize, int InputRasterYSize, boolean NormalizeFlag)
	{
		// Same window scheme as the float variant, for ByteBuffer data. The (byte) cast below
		// keeps only the low 8 bits of the truncated value.
		int FilterKernelSize = FilterKernelMatrix.length;
		double FilterNormalizationConstant = 0;

		//Calculate the Normalization Constant
		for (int i = 0; i < FilterKernelMatrix.length; i++) {
			for (int j = 0; j < FilterKernelMatrix[0].length; j++) {
				FilterNormalizationConstant += FilterKernelMatrix[i][j];
			}

		}

		FilterNormalizationConstant = (FilterNormalizationConstant < 1.0) ? 1.0 : FilterNormalizationConstant;
		FilterNormalizationConstant = NormalizeFlag ? FilterNormalizationConstant : 1.0;

		if (debug_flag) {
			System.out.println("Filter Kernel Size = " + FilterKernelSize);
		}

		if (debug_flag) {
			System.out.println("Filter Normalization Constatnt = " + FilterNormalizationConstant);
		}

		byte[][] InputImageDataArray = new byte[FilterKernelSize][InputRasterXSize];

		// Here as we start from the first scan line, the preceeding scan lines are also given the valies of actual first Line

		//Read ScanLine into the Array  
		for (int scanNo = 0; scanNo < (FilterKernelSize - 1) / 2 + 1; scanNo++) {

			//Read ScanLine into the Array  
			InputBuf.position(0);
			InputBuf.get(InputImageDataArray[scanNo], 0, InputRasterXSize);
		}

		//Now we fill in the rest of the Filter Kernel size to load and prepare for the operation
		for (int scanNo = (FilterKernelSize - 1) / 2 + 1; scanNo < FilterKernelSize - 1; scanNo++) {
			InputBuf.get(InputImageDataArray[scanNo], 0, InputRasterXSize);
		}

		// The data will be loaded in the array by cycling it.
		for (int rowNo = 0; rowNo < InputRasterYSize; rowNo++) {

			int startPixelIndex = rowNo * (InputRasterXSize);
			int endPixelIndex = startPixelIndex + (InputRasterXSize);

			//Read ScanLine into the Array  
			if (rowNo < InputRasterYSize - ((FilterKernelSize - 1) / 2)) {
				InputBuf.get(InputImageDataArray[FilterKernelSize - 1], 0, InputRasterXSize);
			}

			//----------------------------------------------------------------------
			//apply the Kernel to the neighbouring pixels of the pivot pixel

			int colNo = startPixelIndex;
			int pixelNo = 0; //tracks the pixel number in the Scanline within the XSize 
			double FilteredPixel;
			while (colNo < endPixelIndex) {

				FilteredPixel = 0.0;
				for (int i = -(FilterKernelSize / 2); i <= FilterKernelSize / 2; i++) {
					for (int j = -(FilterKernelSize / 2); j <= FilterKernelSize / 2; j++) {
						if (pixelNo + j < 0) {
							FilteredPixel = FilteredPixel + ((InputImageDataArray[i + (FilterKernelSize / 2)][pixelNo]) * FilterKernelMatrix[i + (FilterKernelSize / 2)][j + (FilterKernelSize / 2)]);
						} else if (pixelNo + j >= InputRasterXSize) {
							FilteredPixel = FilteredPixel + ((InputImageDataArray[i + (FilterKernelSize / 2)][InputRasterXSize - 1]) * FilterKernelMatrix[i + (FilterKernelSize / 2)][j + (FilterKernelSize / 2)]);
						} else {
							FilteredPixel = FilteredPixel + ((InputImageDataArray[i + (FilterKernelSize / 2)][pixelNo + j]) * FilterKernelMatrix[i + (FilterKernelSize / 2)][j + (FilterKernelSize / 2)]);
						}
					}
				}

				//Apply Thresholding
				if (FilteredPixel < 0.0) {
					FilteredPixel = 0.0;
				}
				//Thresholding ends            

				//Normalize the Filtered Pixel value and load it into the outputBuf Pixel position
				FilteredPixel = (FilteredPixel / (FilterNormalizationConstant));
				OutputBuf.put(colNo, (byte) (FilteredPixel));

				colNo = colNo + 1;
				pixelNo = pixelNo + 1;

			}

			//Rotate the InputImageDataArray from n-1 to 0th Row for cycling the buffer for next filtering operation
			for (int scanNo = 0; scanNo < FilterKernelSize - 1; scanNo++) {
				System.arraycopy(InputImageDataArray[scanNo + 1], 0, InputImageDataArray[scanNo], 0, InputRasterXSize);
			}

		}
		return true;
	}

	//---------------------------------------------------------------------------------------------
	//Apply Filter Method for convolution variant  
	public boolean ApplyFilter2NBands(double[][] FilterKernelMatrix, ShortBuffer[] InputBuf, int InputRasterXSize, int InputRasterYSize, boolean NormalizeFlag)
	{
		// Filters every band in place. The window rows are copies taken before any writes, and the
		// read for row N+(k-1)/2 happens before row N is written. Each output pixel is therefore
		// computed from unfiltered input.
		int FilterKernelSize = FilterKernelMatrix.length;
		double FilterNormalizationConstant = 0;

		//Calculate the Normalization Constant
		for (int i = 0; i < FilterKernelMatrix.length; i++) {
			for (int j = 0; j < FilterKernelMatrix[0].length; j++) {
				FilterNormalizationConstant += FilterKernelMatrix[i][j];
			}

		}

		FilterNormalizationConstant = (FilterNormalizationConstant < 1.0) ? 1.0 : FilterNormalizationConstant;
		FilterNormalizationConstant = NormalizeFlag ? FilterNormalizationConstant : 1.0;

		if (debug_flag) {
			System.out.println("Filter Kernel Size = " + FilterKernelSize);
		}

		if (debug_flag) {
			System.out.println("Filter Normalization Constatnt = " + FilterNormalizationConstant);
		}

		short[][][] InputImageDataArray = new short[InputBuf.length][FilterKernelSize][InputRasterXSize];

		// Here as we start from the first scan line, the preceeding scan lines are also given the valies of actual first Line

		//Read ScanLine into the Array for every input Band 
		for (int scanNo = 0; scanNo < (FilterKernelSize - 1) / 2 + 1; scanNo++) {
			for (int bandNo = 0; bandNo < InputBuf.length; bandNo++) {
				//Read ScanLine into the Array  
				InputBuf[bandNo].position(0);
				InputBuf[bandNo].get(InputImageDataArray[bandNo][scanNo], 0, InputRasterXSize);
			}
		}

		//Now we fill in the rest of the Filter Kernel size to load and prepare for the operation
		for (int scanNo = (FilterKernelSize - 1) / 2 + 1; scanNo < FilterKernelSize - 1; scanNo++) {
			for (int bandNo = 0; bandNo < InputBuf.length; bandNo++) {
				InputBuf[bandNo].get(InputImageDataArray[bandNo][scanNo], 0, InputRasterXSize);
			}
		}

		// Holds one accumulator per band, reused for every pixel.
		double[] FilteredPixel = new double[InputBuf.length];

		//Note for Time being process only those full kernels pivot which can have full filter kernel
		// The data will be loaded in the array by cycling it.
		for (int rowNo = 0; rowNo < InputRasterYSize - ((FilterKernelSize - 1) / 2); rowNo++) {

			int startPixelIndex = rowNo * (InputRasterXSize);
			int endPixelIndex = startPixelIndex + (InputRasterXSize);

			//Read ScanLine into the Array for every band 
			if (rowNo < InputRasterYSize - ((FilterKernelSize - 1) / 2)) {
				for (int bandNo = 0; bandNo < InputBuf.length; bandNo++) {
					InputBuf[bandNo].get(InputImageDataArray[bandNo][FilterKernelSize - 1], 0, InputRasterXSize);
				}
			}

			//----------------------------------------------------------------------
			//apply the Kernel to the neighbouring pixels of the pivot pixel

			int colNo = startPixelIndex;
			int pixelNo = 0; //tracks the pixel number in the Scanline within the XSize 
			while (colNo < endPixelIndex) {

				//Filter the Pivot pixel with the specified kernel and store it back in the InputBuf for every Band 
				for (int bandNo = 0; bandNo < InputBuf.length; bandNo++) {
					FilteredPixel[bandNo] = 0.0;

					for (int i = -(FilterKernelSize / 2); i <= FilterKernelSize / 2; i++) {
						for (int j = -(FilterKernelSize / 2); j <= FilterKernelSize / 2; j++) {
							if (pixelNo + j < 0) {
								FilteredPixel[bandNo] = FilteredPixel[bandNo] + ((InputImageDataArray[bandNo][i + (FilterKernelSize / 2)][pixelNo] & 0xFFFF) * FilterKernelMatrix[i + (FilterKernelSize / 2)][j + (FilterKernelSize / 2)]);
							} else if (pixelNo + j >= InputRasterXSize) {
								FilteredPixel[bandNo] = FilteredPixel[bandNo] + ((InputImageDataArray[bandNo][i + (FilterKernelSize / 2)][InputRasterXSize - 1] & 0xFFFF) * FilterKernelMatrix[i + (FilterKernelSize / 2)][j + (FilterKernelSize / 2)]);
							} else {
								FilteredPixel[bandNo] = FilteredPixel[bandNo] + ((InputImageDataArray[bandNo][i + (FilterKernelSize / 2)][pixelNo + j] & 0xFFFF) * FilterKernelMatrix[i + (FilterKernelSize / 2)][j + (FilterKernelSize / 2)]);
							}
						}
					}


					//Normalize the Filtered Pixel value and load it into the InputBuf Pixel position
					FilteredPixel[bandNo] = (FilteredPixel[bandNo] / (FilterNormalizationConstant));
					// Writes back into the same buffer it reads from. This works only because the
					// relative reads run ahead of the absolute writes. No negative clipping is
					// done here, unlike the single-band variants.
					InputBuf[bandNo].put(colNo, (short) (FilteredPixel[bandNo]));
				}

				colNo = colNo + 1;
				pixelNo = pixelNo + 1;
			}
			//Rotate the InputImageDataArray from n-1 to 0th Row for cycling the buffer for next filtering operation
			for (int scanNo = 0; scanNo < FilterKernelSize - 1; scanNo++) {
				for (int bandNo = 0; bandNo < InputBuf.length; bandNo++) {
					System.arraycopy(InputImageDataArray[bandNo][scanNo + 1], 0, InputImageDataArray[bandNo][scanNo], 0, InputRasterXSize);
				}
			}
		}
		return true;
	}

//-------------------------------------------------------------------------------------------
	// Do Histogram matching of the PAN Low Pass filtered band 
	// with respect to the PAN band statistics
	public boolean ApplyHistogramMatch()
	{
		// Rescales the low-pass Pan band in place so its mean and stddev follow the original Pan
		// band. It must run after PanLPFBandStaticstics has been filled and before the fusion
		// segments read PanLPF*Buf.
		double HistogramMatchPixel = 0.0;

		long NegativePixels = 0;

		for (int rowNo = 0; rowNo < this.PanrasterYSize; rowNo++) {

			int PanstartPixel = rowNo * this.PanrasterXSize;
			int PanendPixel = PanstartPixel + this.PanrasterXSize;

			int PanPixelNo;
			double PanLPFPixelValue = 0;

			for (PanPixelNo = PanstartPixel; PanPixelNo < PanendPixel; PanPixelNo++) {

				if (this.PanrasterDataType == 4) {
					PanLPFPixelValue = this.PanLPFFloatBuf.get(PanPixelNo);
				} else if (this.PanrasterDataType == gdalconstConstants.GDT_UInt16) {
					PanLPFPixelValue = (this.PanLPFShortBuf.get(PanPixelNo) & 0xFFFF);
				} else if (this.PanrasterDataType == gdalconstConstants.GDT_Byte) {
					PanLPFPixelValue = this.PanLPFByteBuf.get(PanPixelNo);
				} else {
					PanLPFPixelValue = 0.0;
				}

				//Do Histogram Matching
				HistogramMatchPixel = (((PanLPFPixelValue - this.PanLPFBandStaticstics.mean[0]) * (this.PanBandStaticstics.stddev[0] / this.PanLPFBandStaticstics.stddev[0])) + this.PanBandStaticstics.mean[0]);

				// The matched value is (LPF - meanLPF) * (stddevPan / stddevLPF) + meanPan.
				// Example: LPF 120, meanLPF 100, stddevLPF 10, stddevPan 20, meanPan 110 gives 20
				// * 2 + 110 = 150. A negative result keeps the unmatched LPF value.
				if (HistogramMatchPixel < 0.0) {
					NegativePixels++;
					HistogramMatchPixel = PanLPFPixelValue;
				}

				if (this.PanrasterDataType == 4) {
					this.PanLPFFloatBuf.put(PanPixelNo, (float) HistogramMatchPixel);
				} else if (this.PanrasterDataType == gdalconstConstants.GDT_UInt16) {
					this.PanLPFShortBuf.put(PanPixelNo, (short) HistogramMatchPixel);
				} else if (this.PanrasterDataType == gdalconstConstants.GDT_Byte) {
					this.PanLPFByteBuf.put(PanPixelNo, (byte) HistogramMatchPixel);
				}
			}
		}
		if (debug_flag) {
			System.out.println("Total Histogram Match Pixels that were -ve(Replacing with respective MX band) = " + NegativePixels);
		}

		return true;
	}

	//-------------------------------------------------------------------------------------------
	//Method Called for updation of progressbar on Event Dispatching Thread (EDT)
	@Override
	protected void process(List<Integer> Values)
	{
		// Only the latest published value matters, because the bar shows one number.
		final int mostRecentValue = Values.get(Values.size() - 1);
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				ProgressBar.setValue(mostRecentValue);
			}
		});
	}

	//---------------------------------------------------------------------------------------------
	// implement the done() method:
	@Override
	protected void done()
	{
		if (isCancelled()) { //The SwingWorker was cancelled from GUI
			if (debug_flag) {
				System.out.println("PanSharp Experiment session cancelled by user. Closing Session...");
			}
		} else { //The SwingWorker completed normally

			try {
				// get rethrows anything thrown in doInBackground as an ExecutionException.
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

	//------------------------------------------------------------------------------------------
	//Declare the Inner SwingWorker Class which is used below
	//It implements multi threading and should be defined in context of Out most Class so that 
	//we can access the buffer data

	public class FuseImageSegment extends SwingWorker<Boolean, Integer>
	{

		int StartRow;
		int EndRow;
		boolean ProgressFlag = false; //used to decide which segment to dusplay progress bar for
		/**
		 * The single-precision machine epsilon, 2^-23. Singular values at or below it are treated
		 * as zero.
		 */
		double FLT_EPSILON = 1.1920928955078125e-07;

		//Constructor / copy
		public FuseImageSegment(int startRow, int endRow, boolean progressFlag)
		{
			this.StartRow = startRow;
			this.EndRow = endRow;
			this.ProgressFlag = progressFlag;
		}

		// implement the doInBackground():
		@Override
		public Boolean doInBackground()
		{
			System.out.println("Running ImageFusionthread Thread");
			long stTime = System.currentTimeMillis();

			int MxSynthVRTstartPixel = 0;
			int MxSynthVRTendPixel = 0;

			int PanstartPixel = 0;
			int PanendPixel = 0;

			double[] MxPixelValue = new double[MxSynthVRTrasterCount];

			long NegativePixels = 0;
			long HPFNegativePixels = 0;

			// Only the narrower of the Pan and resampled MX rows is walked, so neither buffer is
			// read past the end of its row.
			int ImageWidth = (PanrasterXSize < MxSynthVRTrasterXSize) ? PanrasterXSize : MxSynthVRTrasterXSize;
			if (debug_flag) {
				System.out.println("Width of PAN, MX, ImageWidth = " + PanrasterXSize + ", " + MxSynthVRTrasterXSize + ", " + ImageWidth);
			}

			//Process the segment pixel by pixel
			for (int rowNo = this.StartRow; rowNo < this.EndRow; rowNo++) {
				// update progress every 20 rows of the segment
				if ((rowNo - this.StartRow) % (20) == 0) {

					if (debug_flag) {
						System.out.println("Row No = " + rowNo);
					}
					if (this.ProgressFlag) {
						// Maps this segment's progress onto 50..70. Example: 60 rows into a
						// 125-row segment gives 50 + (int) 9.6 = 59.
						publish(50 + (int) ((20 * (rowNo - this.StartRow)) / (double) (this.EndRow - this.StartRow)));
					}
				}

				// The Pan and MX buffers are both indexed by the same row and column, which relies
				// on the VRT having been warped to the Pan resolution.
				PanstartPixel = rowNo * PanrasterXSize;
				PanendPixel = PanstartPixel + PanrasterXSize;

				MxSynthVRTstartPixel = rowNo * MxSynthVRTrasterXSize;
				MxSynthVRTendPixel = MxSynthVRTstartPixel + MxSynthVRTrasterXSize;

				//PanPixel/MxSynthVRTPixel position in its buffer
				int PanPixelNo = PanstartPixel; //starting pixel of Pan buffer
				int MxPixelNo = MxSynthVRTstartPixel; //starting pixel of MX buffer

				//Read Pan and Mx pixels values at the PanPixelNo and MxSynthVRTPixelNo positions 
				for (int colNo = 0; colNo < ImageWidth; colNo++) {
					double PanLPFPixelValue;
					if (PanrasterDataType == 4) {
						PanLPFPixelValue = PanLPFFloatBuf.get(PanPixelNo);
					} else if (PanrasterDataType == gdalconstConstants.GDT_UInt16) {
						PanLPFPixelValue = (PanLPFShortBuf.get(PanPixelNo) & 0xFFFF);
					} else if (PanrasterDataType == gdalconstConstants.GDT_Byte) {
						PanLPFPixelValue = PanLPFByteBuf.get(PanPixelNo);
					} else {
						PanLPFPixelValue = 0.0;
					}


					double PanHPFPixelValue;
					if (PanrasterDataType == 4) {
						PanHPFPixelValue = PanHPFFloatBuf.get(PanPixelNo);
					} else if (PanrasterDataType == gdalconstConstants.GDT_UInt16) {
						PanHPFPixelValue = (PanHPFShortBuf.get(PanPixelNo) & 0xFFFF);
					} else if (PanrasterDataType == gdalconstConstants.GDT_Byte) {
						PanHPFPixelValue = PanHPFByteBuf.get(PanPixelNo);
					} else {
						PanHPFPixelValue = 0.0;
					}

					// The detail term is the sharpened Pan minus the histogram-matched low-pass
					// Pan.
					double Pan_HPF_LPF_Difference_Pixel_Value = PanHPFPixelValue - PanLPFPixelValue;

					if (PanrasterDataType == 4) {
						// Overwrites the HPF buffer with the difference. This is safe across
						// threads because each segment touches only its own rows, and absolute get
						// and put leave the shared position alone.
						PanHPFFloatBuf.put(PanPixelNo, (float) Pan_HPF_LPF_Difference_Pixel_Value);
					} else if (PanrasterDataType == gdalconstConstants.GDT_UInt16) {
						PanHPFShortBuf.put(PanPixelNo, (short) Pan_HPF_LPF_Difference_Pixel_Value);
					} else if (PanrasterDataType == gdalconstConstants.GDT_Byte) {
						PanHPFByteBuf.put(PanPixelNo, (byte) Pan_HPF_LPF_Difference_Pixel_Value);
					}

					for (int bandNo = 0; bandNo < MxSynthVRTrasterCount; bandNo++) {
						if (MxSynthVRTrasterDataType == 4) {
							MxPixelValue[bandNo] = MxSynthVRTFloatBuf[bandNo].get(MxPixelNo);
						} else if (MxSynthVRTrasterDataType == gdalconstConstants.GDT_UInt16) {
							MxPixelValue[bandNo] = (MxSynthVRTShortBuf[bandNo].get(MxPixelNo) & 0xFFFF);
						} else if (MxSynthVRTrasterDataType == gdalconstConstants.GDT_Byte) {
							MxPixelValue[bandNo] = MxSynthVRTByteBuf[bandNo].get(MxPixelNo);
						} else {
							MxPixelValue[bandNo] = 0.0;
						}
					}


					double PanSharpPixelValue;
					//Now we have to modify the brightness component of the selected band to result in the PanSharp value
					//Compute the modification of each selected band brightness component
					for (int bandNo = 0; bandNo < MxSynthVRTrasterCount; bandNo++) {

						// Detail is scaled by the ratio of MX band stddev to Pan stddev. The 0.5
						// rounds before the integer cast truncates. Example: stddev MX 30, stddev
						// Pan 60, detail 10, MX 200 gives 205.5, stored as 205 in a short buffer.
						PanSharpPixelValue = (((MxBandStaticstics[bandNo].stddev[0] / PanBandStaticstics.stddev[0]) * Pan_HPF_LPF_Difference_Pixel_Value) + MxPixelValue[bandNo] + 0.5);

						// A negative fused value falls back to the resampled MX value for that
						// band.
						if (PanSharpPixelValue < 0.0) {
							NegativePixels++;
							PanSharpPixelValue = MxPixelValue[bandNo];
						}

						if (PanrasterDataType == 4) {
							PanSharpFloatBuf[bandNo].put(PanPixelNo, (float) PanSharpPixelValue);
						} else if (PanrasterDataType == gdalconstConstants.GDT_UInt16) {
							PanSharpShortBuf[bandNo].put(PanPixelNo, (short) Math.min(PanSharpPixelValue, 65535));
						} else if (PanrasterDataType == gdalconstConstants.GDT_Byte) {
							PanSharpByteBuf[bandNo].put(PanPixelNo, (byte) PanSharpPixelValue);
						}
					}

					//increment PixelNo variables for the next Pixel to be processed
					PanPixelNo = PanPixelNo + 1;
					MxPixelNo = MxPixelNo + 1;

					//end for(int colNo = 0; colNo < ImageWidth; colNo++)
				}

				//end for(int rowNo = StartRow; rowNo < EndRow; rowNo++)
			}



			if (debug_flag) {
				System.out.println("Total PanSharp Pixels that were -ve(Replacing with respective MX band) & HPF negative  = " + NegativePixels + " , " + HPFNegativePixels);
			}

			long stopTime = System.currentTimeMillis();
			if (debug_flag) {
				System.out.println("Total Time Taken for ImageFusionthread = " + (stopTime - stTime) / 1000 + "\t seconds");
			}
			System.out.println("Exiting ImageFusionthread .....");
			return true;
		}

		//---------------------------------------------------------------------
		//Compute the weighted least squares coefficient Matrix using the SVD based pseudo inverse

		public Matrix getCoefficientMatrix(Matrix MxMatrix, Matrix PanMatrix)
		{

			// Returns C = (M^T W^2 M)^+ M^T W^2 F, where the pseudo-inverse comes from an SVD. M
			// and F are copied, so the arguments are not changed.
			Matrix M = MxMatrix.copy();
			Matrix F = PanMatrix.copy();
			// W is the identity, so W^2 is also the identity and this reduces to an unweighted
			// least-squares fit.
			Matrix W = Matrix.identity(M.getRowDimension(), M.getRowDimension());
			Matrix W2 = W.times(W);

			Matrix MT = M.transpose();
			Matrix TEMP = (MT.times(W2).times(M));

			//Construct the SVD decompsition Matrix object for performing computation
			SingularValueDecomposition svd = TEMP.svd();

			Matrix U = svd.getU();
			Matrix V = svd.getV();
			Matrix D = svd.getS();

			//reciprocate the singular values except for those near zero
			double diag_value = 0.0;
			for (int i = 0; i < D.getColumnDimension(); i++) {
				diag_value = D.get(i, i);
				// Singular values at or below FLT_EPSILON are zeroed instead of inverted, so a
				// rank-deficient M^T M gives a pseudo-inverse rather than huge coefficients.
				if (diag_value > FLT_EPSILON) {
					D.set(i, i, 1.0 / diag_value);
				} else {
					D.set(i, i, 0.0);
				}
			}

			//compute IM which is (V * D * UT)
			Matrix IM = V.times(D).times(U.transpose());

			//compute coefficient Matrix C
			Matrix C = IM.times(MT).times(W2).times(F);

			// M^T W^2 M is symmetric, so V D^+ U^T is its pseudo-inverse.
			return C;
		}


		//---------------------------------------------------------------------------------------------
		//Placeholder for the deletion of intermediate files
		public boolean DeleteIntermediateFiles()
		{
			return true;

			//end of DeleteIntermediateFiles()
		}

		//---------------------------------------------------------------------------------------------    
		//Method called for updation of progressbar on Event Dispatching Thread (EDT)
		@Override
		protected void process(List<Integer> Values)
		{
			final int mostRecentValue = Values.get(Values.size() - 1);
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					// The null check lets a segment run without a progress bar attached.
					if (ProgressBar != null) {
						ProgressBar.setValue(mostRecentValue);
					}
				}
			});
		}

		//---------------------------------------------------------------------------------------------
		// implement the done() method:
		@Override
		protected void done()
		{
			if (isCancelled()) { //The SwingWorker was cancelled from GUI
				if (debug_flag) {
					System.out.println("ImageFusionthread Experiment session cancelled by user. Closing Session...");
				}
			} else { //The SwingWorker completed normally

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
			//end of done()
		}

		//end of FuseImageSegment class
	}

	//--------------------------------------------------------------------------------------
	//class definiton for GaussianKernel
	public class GaussianKernel
	{
		public int getSize(float sigma)
		{
			// The radius is ceil(4 * sigma). Sigma 1 gives radius 4 and size 9.
			int radius = (int) Math.ceil(4.0f * sigma);

			return 2 * radius + 1;
		}

		public float[] createKernelData(float sigma)
		{
			int n = (int) Math.ceil(4.0f * sigma);

			int size = 2 * n + 1;
			// The kernel is stored row-major as size*size floats. Sigma 1 gives 81 entries.
			float[] data = new float[size * size];

			double s = 2.0 * sigma * sigma;
			float norm = 0;

			int i = 0;
			for (int y = -n; y <= n; y++) {
				for (int x = -n; x <= n; x++) {
					// Taking the square root and squaring again gives back x*x + y*y, so each
					// weight is exp(-(x^2+y^2)/(2 sigma^2)).
					double r = Math.sqrt(x * x + y * y);
					data[i] = (float) Math.exp(-(r * r) / s);
					norm += data[i];
					i++;
				}
			}

			// normalize results
			// so that sum of data equals to 1
			for (i = 0; i < size * size; i++) {
				// After dividing by the running sum, the weights add up to 1, so filtering a flat
				// area keeps its value.
				data[i] /= norm;
			}

			return data;
		}
	}
}
