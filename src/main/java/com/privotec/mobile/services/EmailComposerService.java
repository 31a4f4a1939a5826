/*
 * Shares content by email and saves screen captures for an Android activity: it reads text assets,
 * writes a captured screen region as JPEG into the public Pictures directory, asks the media
 * scanner to index saved files, and opens a send chooser with an optional attachment.
 * setMainActivity and setScreenShotInterface must be called before getHTMLContents, takeScreenShot
 * or sendMail, which use those fields without null checks. saveToPhotoGallery(float...) and
 * sendMail do their file work on a new background thread and call takeScreenShot there. sendMail
 * then posts the chooser launch to the UI thread. The capture paths in both methods check
 * checkExternalMedia before writing.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.view.Display;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.cocos2dx.lib.Cocos2dxActivity;

@Singleton
public class EmailComposerService {
    

    /**
     * Filled by Guice; supplies the Context for media scans and the external files directory that
     * sendMail checks.
     */
    @Inject
    ApplicationService applicationService;
    
    /**
     * Used for assets, display size, the UI thread and starting the chooser; null until
     * setMainActivity runs.
     */
    private Activity mainActivity;
    
    public void setMainActivity(Activity mainActivity) {
        this.mainActivity = mainActivity;
    }
    
    /**
     * Supplies the captured bitmap; takeScreenShot calls it without a null check, so it must be
     * set before any capture.
     */
    private TakeScreenShotInterface screenShotInterface;
    
    public void setScreenShotInterface(TakeScreenShotInterface ssInterface) {
        this.screenShotInterface = ssInterface;
    }

    
    /**
     * Returns the whole asset as text decoded by ByteArrayOutputStream.toString with the platform
     * default charset, or null if opening fails or anything throws.
     */
    public String getHTMLContents(String filename) {

        AssetManager mngr = mainActivity.getAssets();

        // To load text file
        InputStream is;
        // Stays null when an exception is caught, which is what the caller receives on failure.
        String temp = null;

        try {
            is = mngr.open(filename);
            temp = ReadTextFile(is);


        } catch (IOException e){
            if (Cocos2dxActivity.LOG_ENABLE) {
                System.out.println("Could not read File!!");
                e.printStackTrace();
            }
        } catch (Exception e) {
            if (Cocos2dxActivity.LOG_ENABLE) {
                System.out.println("Something's wrong in reading file");
                e.printStackTrace();
            }
        }
        return temp;
    }
    
    /**
     * Copies the stream into memory in 1024-byte chunks until read returns -1, then closes both
     * streams. If read throws, the closes are skipped and the bytes buffered so far are still
     * returned as a string.
     */
    public String ReadTextFile(InputStream is) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        try {
            int len;
            while ((len = is.read(buffer)) != -1) {
                bo.write(buffer, 0, len);
            }
            bo.close();
            is.close();
        } catch (IOException e) {
            if (Cocos2dxActivity.LOG_ENABLE) {
                System.out.println("Something's wrong in reading the file");
                e.printStackTrace();
            }
        }
        return bo.toString();
    }
    
    /**
     * Captures a region into a timestamped JPEG under Pictures. The name is fixed on the calling
     * thread, but the capture runs on a new thread, so this returns before the file exists. Names
     * have one-second resolution, so two calls in the same second target the same file and the
     * later delete removes the earlier capture.
     */
    public void saveToPhotoGallery(final float originX,final float originY,final float width,final float height){
        
        File pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        Date dateNow = new Date ();
        SimpleDateFormat dateformatYYYYMMDD = new SimpleDateFormat("yyyyMMdd-HHmmss");
        StringBuilder nowYYYYMMDD = new StringBuilder( dateformatYYYYMMDD.format( dateNow ) );
        final File screenShotFile = new File(pictureDir, nowYYYYMMDD + ".jpg");
        
        
        new Thread() {
            public void run() {
                if (checkExternalMedia()){
                    screenShotFile.delete(); // just to be sure we're not adding to an existing file
                    
                    // On success the file is scanned here in addition to the scan that
                    // takeScreenShot itself requests.
                    if (!takeScreenShot(screenShotFile.getAbsolutePath(),originX,originY,width,height)){
                        if (Cocos2dxActivity.LOG_ENABLE) {
                            System.out.println("Screenshot wasn't created.");
                        }
                    }
                    else{
                        // tell the media scanner about the new file so that it is
                        // immediately available to the user.
                        MediaScannerConnection.scanFile(applicationService.getContext(),
                                new String[] { screenShotFile.getAbsolutePath() }, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                if (Cocos2dxActivity.LOG_ENABLE) 
                                {
                                    System.out.println("ExternalStorageScanned " + path + ":");
                                    System.out.println("ExternalStorage-> uri=" + uri);
                                }
                            }
                        });
                    }
                }

            }
        }.start();
        
    }
    
    /**
     * Moves an existing file into Pictures under a timestamped .jpg name and scans it. The
     * extension is .jpg whatever the source contains.
     */
    public void saveToPhotoGallery(String fileName){
        
        File file = new File(fileName);
                
        File pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        Date dateNow = new Date ();
        SimpleDateFormat dateformatYYYYMMDD = new SimpleDateFormat("yyyyMMdd-HHmmss");
        StringBuilder nowYYYYMMDD = new StringBuilder( dateformatYYYYMMDD.format( dateNow ) );
        File newFile = new File(pictureDir, nowYYYYMMDD + ".jpg");
        
        // renameTo moves rather than copies, so the source path is gone after success. It returns
        // false, for example, when the source is missing or the move would cross filesystems.
        boolean result = file.renameTo(newFile);
        
        if(result){
            System.out.println("File is moved successful!");
            
            MediaScannerConnection.scanFile(applicationService.getContext(),
                    new String[] { newFile.toString() }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    if (Cocos2dxActivity.LOG_ENABLE) 
                    {
                        System.out.println("ExternalStorageScanned " + path + ":");
                        System.out.println("ExternalStorage-> uri=" + uri);
                    }
                }
            });
        }
        else{
            System.out.println("File is failed to move!");
        }
        
    }
    
    /**
     * Builds an ACTION_SEND intent on a background thread. With no attachment path it can capture
     * a region into the fixed file PrivoTecScreenShot.jpg, replacing any earlier capture, and
     * attach it. Otherwise it attaches the given file. The region arguments matter only when
     * takeCapture is true and no path is given.
     */
    public void sendMail( final String mailTo,final String mailSubject,final String mailBody,
            final String attachmentFilePath,final float originX,final float originY,
            final float width,final float height,final boolean takeCapture) {
        
        final File pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        final File screenShotFile = new File(pictureDir, "PrivoTecScreenShot.jpg");
        
        new Thread() {
            public void run() {
                final Intent i = new Intent(android.content.Intent.ACTION_SEND );
                i.setType("text/html");
                i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mailTo } ); // String[] addresses
                i.putExtra(android.content.Intent.EXTRA_SUBJECT, mailSubject);
                // The body is parsed as HTML, so tags become formatted text rather than literal
                // markup.
                i.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(mailBody) );
                
                // A null or empty path selects the capture branch; any non-empty path skips
                // capture even when takeCapture is true.
                if(attachmentFilePath==null || attachmentFilePath.length()==0){
                                        
                
                    if(takeCapture && checkExternalMedia()){
                        screenShotFile.delete(); // just to be sure we're not adding to an existing file

                        if (takeScreenShot(screenShotFile.getAbsolutePath(),originX,originY,width,height)) {
                            // Even after a true return, the file is attached only if it is present
                            // on disk.
                            if (screenShotFile.exists()) {
                                i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(screenShotFile));
                            } else {
                                if (Cocos2dxActivity.LOG_ENABLE) {
                                    System.out.println("Screenshot wasn't created.");
                                }
                            }
                        }
                    }
                
                }
                else{
                    // The external files directory is only tested for null; the attachment path is
                    // not resolved against it.
                    File dir = applicationService.getExternalFilesDir();
                    if(dir!=null){
                        // With an empty parent, File resolves the child against the system default
                        // directory, so a relative path is interpreted here differently from the
                        // raw string used by decodeFile and FileOutputStream below.
                        File f = new File("", attachmentFilePath );
                        if(f.exists()){
                            // Re-encodes a decodable image in place as JPEG at quality 60, which
                            // overwrites the original file; any other file is attached as it is.
                            Bitmap bmp = BitmapFactory.decodeFile( attachmentFilePath, null);
    
                            if (bmp != null) {
                                try {
                                    FileOutputStream fOut = new FileOutputStream(attachmentFilePath);
                                    try {
                                        // Write failures only print a message; the file is still
                                        // attached at the next step.
                                        bmp.compress( Bitmap.CompressFormat.JPEG, 60, fOut );
                                       
                                        fOut.flush();
                                    } finally {
                                        fOut.close();
                                    }
                                }catch (FileNotFoundException e) {
                                    System.out.println("Screenshot wasn't created.");
                                } catch (IOException e) {
                                    System.out.println("Screenshot wasn't created.");
                                }
                            }
                            
                            i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile( f ));
                            
                        }
                        else{
                            if (Cocos2dxActivity.LOG_ENABLE) {
                                System.out.println("Screenshot wasn't created.");
                            }
                        }
                    }
                }

                
                // startActivity has to run on the UI thread, so the worker posts the chooser
                // launch there instead of calling it directly.
                try {
                    mainActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            mainActivity.startActivity(Intent.createChooser(i, "Send mail..."));
                        }
                    });
                } catch (ActivityNotFoundException ex) {
                    if (Cocos2dxActivity.LOG_ENABLE) {
                        System.out.println("There are no email clients installed.");
                    }
                }
            }
        }.start();
    }

    
    /**
     * Tests writability by creating DemoPicture.jpg in Pictures and returning whether it exists.
     * The file is left in place, and a file that already exists also yields true.
     */
    public boolean canSave(){
        if (!checkExternalMedia()){
            return false;
        }
        else
        {
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File file = new File(path, "DemoPicture.jpg");  
            try {  
                file.createNewFile();  
            } catch (IOException e) {  
                e.printStackTrace();  
            }  
            return file.exists();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or absent media gives false.
     */
    public boolean checkExternalMedia(){
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Can read and write the media
            mExternalStorageAvailable = true;
        } 

        return mExternalStorageAvailable;
    }
    
    /**
     * A new formatter is built on each call, so no SimpleDateFormat instance is shared between
     * threads. "PST" is looked up as a time zone ID.
     */
    public String getDateTime(){
        // Uses the 12-hour "hh" with no AM/PM marker.
        DateFormat df = new SimpleDateFormat("MM-dd-yyyy_hh:mm"); 
        df.setTimeZone(TimeZone.getTimeZone("PST"));
        return df.format(new Date());  
    }

    /**
     * Writes the bitmap from screenShotInterface as JPEG at quality 80, creating parent
     * directories, then requests a media scan. Returns true once the file is written and the scan
     * requested, and false on any exception. When the interface returns null, a single-colour
     * placeholder sized from the display is written instead.
     */
    public boolean takeScreenShot(String filename,float originX, float originY, float width, float height) {
        boolean retval = false;
        Bitmap bitmap = screenShotInterface.takeScreenShot(originX,originY,width,height);
        if(bitmap==null){
            Display display = mainActivity.getWindowManager().getDefaultDisplay();

            // width and height are used as percentages of the display and rounded up: a 1080-pixel
            // display with width 50 gives 540, and with width 33 gives ceil(356.4) = 357.
            int screenshotWidth = (int) Math.ceil(display.getWidth()*width/100.0);
            int screenshotHeight = (int) Math.ceil(display.getHeight()*height/100.0);
            Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types

            bitmap = Bitmap.createBitmap(screenshotWidth, screenshotHeight, conf); // this creates a MUTABLE bitmap

            bitmap.eraseColor(0xFFFF00FF);
        }

        try {
            
            File screenShotFile = new File(filename);
            // A bare file name has no parent, so getParentFile returns null; the resulting
            // exception is caught below and the method returns false.
            screenShotFile.getParentFile().mkdirs();
            OutputStream fout = new FileOutputStream(screenShotFile);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);

            fout.flush();

            fout.close();

           // tell the media scanner about the new file so that it is
            // immediately available to the user.
            MediaScannerConnection.scanFile(this.applicationService.getContext(),
                    new String[] { screenShotFile.toString() }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    if (Cocos2dxActivity.LOG_ENABLE) 
                    {
                        System.out.println("ExternalStorageScanned " + path + ":");
                        System.out.println("ExternalStorage-> uri=" + uri);
                    }
                }
            });

            // The scan finishes asynchronously, so true means the JPEG was written, not that it is
            // already indexed.
            retval = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return retval;
    }
    
}
