/*
 * Builds a multipart/form-data upload body as a stream that is read one byte at a time. The body
 * is a prefix with an "item" part holding the item's JSON and the headers of a "blob" file part,
 * then the file bytes, then the closing boundary. The constructor prepares all three parts, first
 * copying the upload file into a SyncTemp folder when the item asks for a copy. read drains the
 * parts in that order, and close deletes the file that was streamed.
 */
package oracle.mobile.cloud.internal.processor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import oracle.mobile.cloud.files.ItemResource;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.concrete.Platform;

import org.json.JSONObject;

public class FileMultiPartInputStream extends InputStream {
    /**
     * The file actually streamed, which is the copy when isCopyMultiPartFile is set, and the file
     * that close deletes.
     */
    private File file;
    private FileInputStream fileInputStream;
    private InputStream beginInputStream;
    private InputStream finalInputStream;

    //make sure this boundary does not exist in the actual inputstream
    public final String boundary = "Sync123x";

    /**
     * Part headers end in "\n" alone, and the same boundary string separates both parts.
     */
    private final String initialBoundaryWithHeaders = "--"+ boundary +"\n" +
                     "Content-Disposition: form-data; name=\"item\"\n" +
                     "Content-Type: application/json\n" +
                     "\n";

    /**
     * The closing boundary follows the file bytes after a newline and ends with "--".
     */
    private final String finalBoundary = "\n"+"--"+ boundary +"--\n";

    public FileMultiPartInputStream(ItemResource itemResource) throws IOException {

        String filePath = itemResource.getUploadFilePath();
        // With the copy, close deletes the copy in SyncTemp rather than the caller's file.
        if(itemResource.isCopyMultiPartFile()){
            filePath = copyFile(filePath);
        }

        file = new File(filePath);
        fileInputStream = new FileInputStream(file);

        String beginString = initialBoundaryWithHeaders;

        JSONObject json = new JSONObject();
        itemResource.populateJsonObject(json);

        if(Logger.isLoaggable(Logger.DEBUG)){
            Logger.debug("FileMultiPartInputStream","JSON==="+json.toString());
        }
        beginString += json.toString();

        beginString += "\n";

        // The MIME type is guessed from the file name's extension; when no guess is made,
        // application/octet-stream is used.
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        String partBoundaryWithHeaders = "--"+ boundary +"\n" +
                "Content-Disposition: form-data; name=\"blob\"; filename=\""+file.getName()+"\"\n" +
                "Content-Type: "+mimeType+"\n" +
                "\n";
        beginString += partBoundaryWithHeaders;
        // getBytes uses the platform's default charset for the JSON and header text.
        beginInputStream = new ByteArrayInputStream(beginString.getBytes());
        finalInputStream = new ByteArrayInputStream(finalBoundary.getBytes());

    }

    /**
     * Covers only the file part, not the prefix or the closing boundary.
     */
    public long getFileSize(){
        return file.length();
    }

    private String copyFile(String path) throws IOException{

        String folder = Platform.getInstance().getAppFolderPath() + "/SyncTemp";
        File dir = new File(folder);
        if(!dir.exists()){
            dir.mkdir();
        }

        File sourceFile = new File(path);
        // The copy keeps the source's name, so a same-named file already in SyncTemp is
        // overwritten.
        String returnPath = folder + "/" + sourceFile.getName();
        File destFile = new File(returnPath);

        FileInputStream inStream = null;
        FileOutputStream outStream = null;

        try{

            inStream = new FileInputStream(sourceFile);
            outStream = new FileOutputStream(destFile);

            byte[] buffer = new byte[1024];

            int length;
            //copy the file content in bytes
            while ((length = inStream.read(buffer)) > 0){

                outStream.write(buffer, 0, length);
            }
        }finally{
            if(inStream != null){
                inStream.close();
            }
            if(outStream != null){
                outStream.close();
            }
        }

        return returnPath;

    }


    @Override
    public int read() throws IOException {
        // The next stream is asked only after the previous one returns -1. With a prefix of N
        // bytes, the first N reads come from it, and -1 is returned only once all three are spent.
        int theByte = beginInputStream.read();
        if (theByte == -1) theByte = fileInputStream.read();
        if (theByte == -1) theByte = finalInputStream.read();
        return theByte;
    }

    @Override
    public void close() throws IOException {
        beginInputStream.close();
        fileInputStream.close();
        finalInputStream.close();

        //delete the temp source file for certain
        file.delete();

    }
}
