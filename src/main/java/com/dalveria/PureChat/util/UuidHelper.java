/*
 * Provides random UUID strings that persist across launches, using two separate stores.
 * getUniqueId reads or creates uniqueId.txt in app-private storage. id keeps its own file on
 * external storage and caches the value in a static field for the life of the process. The two
 * methods do not share a value.
 */
package com.dalveria.PureChat.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.UUID;

public class UuidHelper {
    private static final String INSTALLATION = "id";
    private static String sID = null;


    /**
     * Returns the first line of uniqueId.txt. A missing or empty file triggers a new random UUID,
     * which is written back. If that write fails, the new value is still returned, but a later
     * call will generate a different one.
     */
    public static String getUniqueId(Context ctx){

        String uniqueID = null;
        File file = new File(ctx.getFilesDir(), "uniqueId.txt");
        Scanner scan = null;
        try {
            scan = new Scanner(file);
            uniqueID = scan.nextLine();
        } catch(FileNotFoundException | NoSuchElementException e) {
            //No file exists, or it is empty: generate a new UniqueId
        }
        if (uniqueID == null) {
            uniqueID = UUID.randomUUID().toString();
            storeUniqueId(ctx, uniqueID);
        }

        return uniqueID;
    }

    private static void storeUniqueId(Context ctx, String uniqueID){
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any existing content of the file.
            fos = ctx.openFileOutput("uniqueId.txt", Context.MODE_PRIVATE);
            fos.write(uniqueID.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if(fos!=null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }



    /**
     * Synchronized so that concurrent first calls cannot interleave creating and reading the file.
     * After the first success, sID is returned without touching storage. Any failure, such as
     * unavailable external storage, surfaces as a RuntimeException.
     */
    public synchronized static String id(Context context) {
        if (sID == null) {
            File installation = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.purechat/files", INSTALLATION);
            try {
                if (!installation.exists())
                    writeInstallationFile(context, installation);
                sID = readInstallationFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return sID;
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // The whole file is read as the id, so any extra bytes in it become part of the returned
        // value.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeInstallationFile(Context context, File installation) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.purechat/files");
        // Creates any missing parent directories first, because the FileOutputStream below fails
        // when they are absent.
        dir.mkdirs();

        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

    /**
     * Counts as writable only in MEDIA_MOUNTED. The readable check also accepts
     * MEDIA_MOUNTED_READ_ONLY.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
