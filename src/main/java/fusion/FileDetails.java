/*
 * A mutable record describing one raster file. It holds the file's name and `File` handle, pixel
 * dimensions, bits and samples per pixel, byte order, upper-left corner coordinates, pixel scale,
 * value range, display band string, sample format and data type. `setFileName` and `setFileObject`
 * keep the name and handle in step.
 */
package fusion;

import java.io.File;
import java.nio.ByteOrder;

public class FileDetails
{

  String filename;
  File fileObject;
  int width;
  int height;
  int bpp;
  int spp;
  ByteOrder byteOrder;
  double ulX;
  double ulY;
  double PixelScaleX;
  double PixelScaleY;
  double min;
  double max;
  String displayBandCombination;
  int SampleFormat;
  String DataType;


  /**
   * Starts with no file, `LITTLE_ENDIAN` byte order and `SampleFormat` 4; every other number is 0
   * and every string is null.
   */
  FileDetails()
  {
    fileObject = null;
    filename = null;
    width = 0;
    height = 0;
    bpp = 0;
    spp = 0;
    byteOrder = ByteOrder.LITTLE_ENDIAN;
    ulX = 0;
    ulY = 0;
    PixelScaleX = 0;
    PixelScaleY = 0;
    min = 0;
    max = 0;
    displayBandCombination = null;
    SampleFormat = 4;
    DataType = null;
  }

  /**
   * The `File` is built from the name without checking that it exists, and a null name makes `new
   * File` throw `NullPointerException`. Fields not assigned here keep Java defaults: 0 for `min`,
   * `max` and `SampleFormat`, and null for the band combination and data type.
   */
  FileDetails(String FileName)
  {
    fileObject = new File(FileName);
    filename = FileName;
    width = 0;
    height = 0;
    bpp = 0;
    spp = 0;
    byteOrder = ByteOrder.LITTLE_ENDIAN;
    ulX = 0;
    ulY = 0;
    PixelScaleX = 0;
    PixelScaleY = 0;
  }



  /**
   * Always returns true. It replaces both the name and the handle so they agree.
   */
  boolean setFileName(String FileName)
  {
    filename = FileName;
    fileObject = new File(FileName);
    return true;
  }

	String getFileName()
    {
		return filename;
    }

	/**
	 * Returns the file object's absolute path; with no file object, the stored name unchanged.
	 */
	String getAbsoluteFileName()
    {
    	return fileObject != null ? fileObject.getAbsolutePath() : filename;
    }
    
    
    /**
     * A null argument clears the handle but keeps the old `filename`, so `getFileName` and
     * `toString` still report it. A non-null argument replaces the name with the absolute path,
     * not the path as given. Always returns true.
     */
    boolean setFileObject(File fileObject)
    {
    	this.fileObject = fileObject;

    	if( this.fileObject != null)
    	{
	        filename = fileObject.getAbsolutePath();
    	}

    	return true;
    }

    File getFileObject()
    {
        return fileObject;
    }

    
    public String toString()
    {
    	return filename;
    }


    int getWidth()
    {
      return width;
    }
    void setWidth(int Width)
    {
      width = Width;
    }

    int getHeight()
    {
      return height;
    }
    void setHeight(int Height)
    {
      height = Height;
    }

    int getBPP()
    {
      return bpp;
    }
    void setBPP(int BPP)
    {
      bpp = BPP;
    }

    int getSPP()
    {
        return spp;
    }

    void setSPP(int SPP)
    {
        spp = SPP;
    }

    ByteOrder getByteOrder()
    {
      return byteOrder;
    }
    void setByteOrder(ByteOrder byteorder)
    {
      byteOrder = byteorder;
    }

    /**
     * Longitude goes to `ulX` and latitude to `ulY`.
     */
    void setUpperLeftCorner(double lon, double lat)
    {
      ulX = lon;
      ulY = lat;
    }

    /**
     * Returns a new array with longitude first, e.g. {`ulX`, `ulY`}, so writing into it does not
     * change this object.
     */
    double[] getUpperLeftCorner()
    {
        double[] longlat =  new double[2];

        longlat[0] = ulX;
        longlat[1] = ulY;

        return  longlat;

    }

    void setUpperLeftLongitude(double lon)
    {
        ulX = lon;
    }

    void setUpperLeftLatitude(double lat)
    {
        ulY = lat;
    }

    double getUpperLeftLongitude()
    {
        return ulX;
    }

    double getUpperLeftLatitude()
    {
        return ulY;
    }

    void setPixelScaleX(double scaleX)
    {
        PixelScaleX = scaleX;
    }

    double getPixelScaleX()
    {
        return  PixelScaleX;
    }

    void setPixelScaleY(double scaleY)
    {
        PixelScaleY = scaleY;
    }
    double getPixelScaleY()
    {
        return PixelScaleY;
    }

    void setMinPixelValue(double val)
    {
        min = val;
    }

    double getMinPixelValue()
    {
        return min;
    }

    void setMaxPixelValue(double val)
    {
        max = val;
    }

    double getMaxPixelValue()
    {
        return max;
    }

    /**
     * `new String(BandCombo)` throws `NullPointerException` on null, so this setter cannot store
     * null; `setDataType` behaves the same.
     */
    void setDisplayBandCombination(String BandCombo) {
        displayBandCombination = new String(BandCombo);
    }

    String getDisplayBandCombination() {
        return displayBandCombination;
    }

    int getSampleFormat() {
        return SampleFormat;
    }
    void setSampleFormat(int val)
    {
        SampleFormat = val;
    }

    void setDataType(String str)
    {
        DataType = new String(str);
    }
    String getDataType()
    {
        return DataType;
    }


}
