/*
 * Restores app data from a zip stored as a raw resource, using helpers for recursive delete,
 * extraction and resource copying. restoreBackup copies the resource to datatemp.zip in the app's
 * data directory, and only if that succeeds deletes the target folder there, extracts the zip in
 * place, deletes the zip and, if the extraction succeeded, creates an empty marker file inside the
 * folder. Errors are swallowed at each step, and restoreBackup returns false when the copy or the
 * extraction fails. The other members are the app's general file helpers: storage path, reading,
 * writing, copying, deleting, chmod and file sizes.
 */
package com.seldetra.serversultimate.classes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

    public static boolean restoreBackup(Context context, int resource, String folder, String file) {

        // getFilesDir().getParent() is the app's data directory, the parent of files/, so the
        // archive can recreate folders beside it. rootdir already ends in "/", so the next path
        // contains "//", which resolves to the same place.
        String rootdir = context.getFilesDir().getParent() + "/";
        if (!copyRawResource(context, resource, rootdir + "datatemp.zip")) {
            return false;
        }
        deleteFiles(new File(rootdir + "/" + folder + "/"));
        boolean unzipped = unzip(rootdir, "datatemp.zip");
        try {
            new File(rootdir + "datatemp.zip").delete();
        } catch (Exception e) {
        }

        try {
            // Runs after extraction. createNewFile does nothing if the file already exists.
            if (unzipped)
            new File(rootdir + folder + "/" + file).createNewFile();
        } catch (Exception e) {
        }

        return unzipped;
    }

    public static boolean deleteFiles(File dir) {
        return deleteFiles(dir, "");
    }

    /**
     * Recursively deletes the children of dir, skipping any child whose name contains exclude (an
     * empty exclude skips none), then deletes dir itself. Recursion goes through deleteFiles(File), so
     * exclude applies only at the top level. Returns true only when dir is not a directory, which
     * includes a path that does not exist. Returns false for directories and for null.
     */
    public static boolean deleteFiles(File dir, String exclude) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                if ((exclude.equals("") || !children[i].contains(exclude)) && (children[i] != ".." && children[i] != ".")) {
                    deleteFiles(new File(dir, children[i]));
                }
            }
            try {
                // Deleting a directory succeeds only once it is empty, which is why the children
                // are removed first.
                dir.delete();
            } catch (Exception ex) {
            }
        } else if (dir != null && !dir.isDirectory()) {
            try {
                dir.delete();
            } catch (Exception ex) {
            }

            return true;
        }
        return false;
    }

    public static boolean unzip(String to_where, String file_zipname) {
        return unzipExcept(to_where, file_zipname, "");
    }

    /**
     * Extracts the archive at to_where + file_zipname into to_where. Paths are joined by plain
     * concatenation, so to_where must end with a separator. Any entry whose full target path
     * contains a non-empty exclude is skipped. Returns true after the last entry and false on
     * IOException.
     */
    public static boolean unzipExcept(String to_where, String file_zipname, String exclude) {
        FileInputStream fin = null;
        ZipInputStream zin = null;
        FileOutputStream out1 = null;
        try {
            fin = new FileInputStream(to_where + file_zipname);
            zin = new ZipInputStream(new BufferedInputStream(fin));
            ZipEntry ze = null;
            byte[] buffer = new byte[1024];
            while ((ze = zin.getNextEntry()) != null) {
                String filename = ze.getName();
                if (!exclude.equals("") && (to_where + filename).contains(exclude)) {
                    // excluded entries are skipped
                } else if (ze.isDirectory()) {
                    new File(to_where + filename).mkdirs();
                } else {
                    File f = new File(to_where + filename);
                    // A file entry can come before any directory entry for its folder, so missing
                    // parents are created here.
                    if (!f.getParentFile().exists())
                        f.getParentFile().mkdirs();

                    out1 = new FileOutputStream(to_where + filename);
                    int count;
                    // ZipInputStream.read returns -1 at the end of the current entry, not of the
                    // whole archive. The loop therefore copies exactly one file.
                    while ((count = zin.read(buffer)) != -1) {
                        out1.write(buffer, 0, count);
                    }
                    out1.close();

                    zin.closeEntry();
                }
            }
            zin.close();
            return true;

        } catch (IOException e2) {
            e2.printStackTrace();
        } finally {
            closeQuietly(out1);
            closeQuietly(zin);
            closeQuietly(fin);
        }
        return false;
    }

    /**
     * Copies a raw resource to location in 1024-byte chunks. Returns true on success, and false if
     * any Exception or Error is thrown.
     */
    public static boolean copyRawResource(Context context, int resource, String location) {

        FileOutputStream out = null;
        InputStream in = null;
        try {
            out = new FileOutputStream(location);
            in = context.getResources().openRawResource(resource);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
            out.close();
            in.close();

            return true;

        } catch (Exception e1) {

        } catch (Error e) {
            String s = "error 2, " + e.getMessage();
        } finally {
            closeQuietly(out);
            closeQuietly(in);
        }

        return false;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

	
	@SuppressLint("NewApi")
	public static String getStoragePath(Context context)
	{
		String storagepath	= "";
		
		try {
			String extstorageState 	= Environment.getExternalStorageState();
			storagepath				= "";
			if (Environment.MEDIA_MOUNTED.equals(extstorageState)) {
		
				//Primary location (internal usually, external to user)
				if (Environment.getExternalStorageDirectory().canWrite()) {
					storagepath		= Environment.getExternalStorageDirectory().getAbsolutePath();
				}
				
				//Fall back to the app-specific directory on the external storage
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
					if(storagepath.equals(""))
						if(context.getExternalFilesDir(null).canWrite())
							storagepath		= context.getExternalFilesDir(null).getAbsolutePath();
		
			} else
				storagepath		= "";
			
			if(storagepath.equals(""))
				if(context.getFilesDir().canWrite())
					storagepath		= context.getFilesDir().getAbsolutePath();
		
		} catch (Exception e) { }
		
		if(!storagepath.endsWith("/"))
			storagepath = storagepath + "/";
		return storagepath;
		
	}
	
	public static boolean fileExists(String source1)
	{
		try {
			
			File fff = new File(source1);
			if(fff.exists())
				return true;
			
			return false;
			
		} catch (Exception  e) { }
		
		return false;
	}
	
	public static long getFileLength(String filename)
	{
		File fff		= new File(filename);
		return fff.length();
	}
	
	
	
	public static String escapeFilePath(String file)
	{
		Pattern EscapeRegex = Pattern.compile("([\\\\()*+?\"'&#/\\s])");
		// Escape all file-system delimiter characters from the resource.
		String[] parts = file.split(Pattern.quote("/"));
		String file2	=	"";
		for (int i = 0; i < parts.length; i++) {
			file2	+= EscapeRegex.matcher(parts[i]).replaceAll("\\\\" + "$1") + "/";
		}
		
		// Strip the trailing directory separator added by the loop.
		if(file2.endsWith("/"))
			file2	=	file2.substring(0, file2.length() - 1);
		
		if(file.endsWith("/") && !file2.endsWith("/"))
			file2	+=	"/";
		
		return file2;
	}
	
	public static String readFileText(String path) throws Exception
	{
		File file = new File(path);
		BufferedReader readr = new BufferedReader(new FileReader(file));
		String result = "";
		String data = "";
		try {
			while ((data = readr.readLine()) != null) {
				result = result + data + "\n";
			}
		} finally {
			readr.close();
		}
		return result;
	}
	
	public static String readTextWithoutBom(String filePath) throws IOException {
	    ByteArrayOutputStream byteOut = null;
	    BufferedInputStream bufferIn = null;

	    try {
	        bufferIn = new BufferedInputStream(new FileInputStream(filePath), 1024);
	        byteOut = new ByteArrayOutputStream(1024);
	        byte[] buffer = new byte[1024];
	        int count = 0;
	        int offset = 0;
	        boolean isUtf8 = false;
	        while ((count = bufferIn.read(buffer)) != -1) {
	            if (offset == 0 && buffer[0] == -17 && buffer[1] == -69
	                    && buffer[2] == -65) {
	                // have bom
	                byteOut.write(buffer, 3, count - 3);
	                isUtf8 = true;
	            } else {
	                byteOut.write(buffer, 0, count);
	            }
	            offset += count;
	        }

	        return (isUtf8) ? new String(byteOut.toByteArray(), "UTF-8") : new String(byteOut.toByteArray());
	    } finally {
	        try {
	        	bufferIn.close();
	        } catch (Exception e) {
	        }
	    }
	}
	
	public static byte[] readFileBytes(File file)
	{
		InputStream is;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e1) {
			return null;
		}
	
		byte[] bytes = new byte[(int)file.length()];
		
		int offset = 0;
		int numRead = 0;
		try {
			while (offset < bytes.length && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
				offset += numRead;
			}
		} catch (IOException e) {
			try {
				is.close();
			} catch (IOException e2) { }
			return null;
		}
		
		if (offset < bytes.length) {
			try {
				is.close();
			} catch (IOException e) { }
			return null;
		}
		
		try {
			is.close();
		} catch (IOException e) {
			return null;
		}
		
		return bytes;
	}
	
	public static void writeFileText(String path, String text) throws Exception
	{
	    FileWriter fw = new FileWriter(path);
	    try {
	    	fw.write(text);
	    } finally {
	    	fw.close();
	    }
	  }
	
	public static boolean canWriteFile(String filename)
	{
		try {
			File fff = new File(filename);
			
			if(fff.canWrite()) { return true; }
			else { return false; }
			
		} catch (SecurityException e) { return false; }
	}
	
	public static String readStream(InputStream iStream) throws IOException {
		if(iStream==null)
			return "";
        BufferedReader reader 	= new BufferedReader(new InputStreamReader(iStream));
        StringWriter writer 	= new StringWriter();
        char[] buffer			= new char[1024];
        int n;
        while ((n = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, n);
        }
        
        //Close all stream
        try { reader.close(); } catch (Exception e) { }
        try { writer.flush(); } catch (Exception e) { }
        try { writer.close(); } catch (Exception e) { }
        return writer.toString();
    }
	
	
	public static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) { return true;
		} else { return false; }
	}
	
	public static boolean deleteFile(File f) {
		return deleteRecursive(f, false);
	}
	
    public static boolean deleteRecursive(File fileOrDirectory, boolean deleteContentOnly) {
        
        if(fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            if(children != null) {
                for (String child : children) {
                    if(child!="..")
                        if(child!=".")
                            deleteFile(new File(fileOrDirectory, child));
                }
            }
            
            if(!deleteContentOnly)
                try { return fileOrDirectory.delete(); } catch (Exception e) { }
        
        } else if(fileOrDirectory != null && !fileOrDirectory.isDirectory()) {
            try { return fileOrDirectory.delete(); } catch (Exception e) { }
        }

        return false;
    }
    
    public static String formatFileSize(long size) {
		String display_string	= "";
		String type				= "";
		double size_display		= 0;

		int sizeint				= 0;
		double sizeintb			= size;
		try {
			sizeint				= String.valueOf(size).length();
		} catch (Exception e) { }
		if(size>0)
		if(sizeint<4) { // byte(s)
			sizeintb		= size;
			type			= "Byte(s)";
			try { size_display = Math.abs(sizeintb); } catch (Exception e) { }
		} else if(sizeint>=4 && sizeint<=6) { // KB
			sizeintb		= size / 1024d;
			type			= "KB";
			try { size_display = Math.abs(sizeintb); } catch (Exception e) { }
		} else if(sizeint>=7 && sizeint<=9) { // MB
			sizeintb		= size / 1048576d;
			type			= "MB";
			try { size_display = Math.abs(sizeintb); } catch (Exception e) { }
		} else if(sizeint>=10 && sizeint<=12) { // GB
			sizeintb		= size / 1073741824d;
			type			= "GB";
			try { size_display = Math.abs(sizeintb); } catch (Exception e) { }
		} else if(sizeint>=13 && sizeint<=15) { // TB
			sizeintb		= size / 1099511627776d;
			type			= "TB";
			try { size_display = Math.abs(sizeintb); } catch (Exception e) { }
		} else if(sizeint>=16 && sizeint<=18) { // PB
			sizeintb		= size / 1125899906842624d;
			type			= "PB";
			try { size_display = Math.abs(sizeintb); } catch (Exception e) { }
		} else if(sizeint>=19 && sizeint<=21) { // EB
			sizeintb		= size / 1152921504606846976d;
			type			= "EB";
			try { size_display = Math.abs(sizeintb); } catch (Exception e) { }
		} else if(sizeint>=22 && sizeint<=24) { // ZB
			sizeintb		= size / 0d;
			type			= "ZB";
			try { size_display = Math.abs(sizeintb); } catch (Exception e) { }
		} else if(sizeint>=25 && sizeint<=27) { // YB
			sizeintb		= size / 0d;
			type			= "YB";
			try { size_display = Math.abs(sizeintb); } catch (Exception e) { }
		} else if(sizeint>=28 && sizeint<=30) { // BB
			sizeintb		= size / 0d;
			type			= "BB";
			try { size_display = Math.abs(sizeintb); } catch (Exception e) { }
		} else if(sizeint>=31) {
			sizeintb		= size / 0d;
			type			= "GB";
			try { size_display = Math.abs(sizeintb); } catch (Exception e) { }
		}
		
		double size_dec	= 0;
		try { size_dec = Math.ceil(size_display * 100); } catch (Exception e) { }
		size_dec		= size_dec/100;
		size_display	= size_dec;
		display_string = size_display + " " + type;
		return display_string;
	}
     
    public static boolean writeFileBytes(File f, byte[] mysrc)
	{
		try {
			
	    	FileOutputStream fos 		= new FileOutputStream(f);
			try {
				fos.write(mysrc);
				fos.flush();
			} finally {
				fos.close();
			}

			return true;
	    
		} catch (Exception e) { }
		
		return false;
	}
    
    public static boolean chmod(String patch, String chmod) throws Exception {
    	Process ppp		= null;
    	boolean ok		= false;
	    try {
			ppp			= Runtime.getRuntime().exec(new String[] { "chmod", chmod, patch });
			ok			= ppp.waitFor() == 0;
	    } catch (Exception e) { }
	    try { Thread.sleep(100); } catch (Exception ex) { }
	    
	    try { ppp.destroy(); } catch (Exception e1) { }
    	return ok;
    }
    
    public static void copyFile(File sourceLocation, File targetLocation) throws IOException {

        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists())
                targetLocation.mkdirs();

            String[] children = sourceLocation.list();
            for (int i = 0; i < children.length; i++)
                copyFile(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
        
        } else {

            File dirrr2			= targetLocation.getParentFile();
            if(dirrr2 != null) {
            	//create full path
            	if(!dirrr2.exists())
        			dirrr2.mkdirs();
            }
        	
            InputStream in = new FileInputStream(sourceLocation);
            try {
            OutputStream out = new FileOutputStream(targetLocation);
            try {

            // Copy the bits from instream to outstream
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);
            
            } finally {
                out.close();
            }
            } finally {
                in.close();
            }
        }
    }

}
