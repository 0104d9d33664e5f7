/* Stand-in for the maker's framework class PhotoUpload: where the directory search keeps the user photos
   it fetched (a folder of its own: the search empties it on each run). */
package com.adventnet.sym.adsm.common.webclient.util;

public class PhotoUpload
{
	public static String photoPath = "../webapps/adssp/temp/searchphotos/";
	public static String photoFormat = ".jpeg";
}
