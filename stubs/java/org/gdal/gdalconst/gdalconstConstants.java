/*
 * Stand-in for the GDAL Java binding's org.gdal.gdalconst.gdalconstConstants. The binding's own
 * interface reads each of its constants from a native getter when first touched; this one holds
 * the constants that the program and the binding's reached code read, with GDAL's values. It is
 * compiled into target/classes, which come ahead of the GDAL jar on the class path.
 */
package org.gdal.gdalconst;

public interface gdalconstConstants {
    int GDT_Byte = 1;
    int GDT_UInt16 = 2;
    int GDT_Int16 = 3;
    int GA_ReadOnly = 0;
    int CE_None = 0;
}
