/*
 * Launches the system camera app to take a photo, uploads the saved file to Amazon S3, and emits a
 * generated image name through the OnGetPicture output. launchCamera creates a temporary JPEG in
 * the public Pictures directory, starts the capture activity and registers resultCallback on
 * MainActivity. When the activity returns OK, the callback reads LocationID, starts an UploadTask
 * in the background and enqueues the image name. imagePath is the state shared by file creation,
 * the result callback and upload completion.
 */
package led.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.Permission;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.android.GuiGlobals;
import app.android.MainActivity;
import led.logging.AppLogger;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ExecutionContext;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.gui.PageContainer;

public class TakePictureManager extends TypeFactory {


    /**
     * init runs before the instance is returned, so the caller receives it ready to use.
     */
    @Override
    public Context2 instantiate(DataNode def, Context2 context) {

        Instance newInstance =  new CaptureInstance(this, def, context);
        newInstance.init();
        return newInstance;
    }

    public static class CaptureInstance extends Instance  {

        public static String logTag = "TakePictureManager";

        /**
         * Absolute path of the latest temporary image. createImageFile sets it, resultCallback
         * requires it to be non-null, and onUploadComplete clears it.
         */
        String imagePath;
        private Producer takePicture;

        /**
         * Attribute reference for LocationID, looked up on first use and reused after that.
         */
        private Object locationId;
        // -- Parameters
        public String getLocationId(){
            // Resolves the LocationID source with the current scope's converter, then reads it as
            // a string with the same converter.
            return readString(resolveLocation(this.getRuntime().getCurrentScope().getConverter()), this.getRuntime().getCurrentScope().getConverter(),"LocationID");
        }


        public DataNode resolveLocation(ValueConverter mapper){
            if(locationId == null){
                locationId = this.getAttrObject("LocationID");
            }
            return resolveSource(locationId,mapper);
        }

        public CaptureInstance(TypeFactory def, DataNode date, Context2 context){
            super(def,date,context);
        }

        private PageContainer viewController;

        /**
         * Called through MainActivity when the capture activity returns. Only an OK result with a
         * recorded image path leads to an upload.
         */
        ResultListener resultCallback = new ResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Read the location id inside a temporary scope, then restore the previous one.
                ExecutionContext scopeContext = getRuntime().beginCall(DataNode.nullNode(),true);
                // The location is read inside a new scope on every callback, before the result
                // code is checked.
                String locationId;
                try {
                    locationId = getLocationId();
                }
                finally {
                    getRuntime().endCall(scopeContext);
                }
                if(resultCode == android.app.Activity.RESULT_OK && imagePath != null){
                    // The milliseconds count is used both as the object name and as the output
                    // value. For example, name N with location L becomes the key
                    // L/camera_uploads/N.jpeg.
                    String imageName = String.valueOf(System.currentTimeMillis());
                    // Arguments are location, name and path, in the order uploadImage expects. The
                    // upload runs on a background thread.
                    new UploadTask().execute(new String[]{locationId, imageName, imagePath});
                    getRuntime().enqueue(getPictureOutput(), DataNode.wrap(imageName,"imageName"));
                    // The name is queued for the OnGetPicture producer and pending work runs at
                    // once, without waiting for the upload to finish.
                    getRuntime().runPending();
                }
            }

        };

        /**
         * createTempFile inserts random characters between the timestamp prefix and .jpg, so names
         * stay unique. It throws IOException when the Pictures directory cannot be written.
         */
        private File createImageFile() throws IOException {
            // Create an image file name
            String timeStamp = String.valueOf(System.currentTimeMillis());
            File file = File.createTempFile(timeStamp, ".jpg", Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES)
            );
            // Recorded here because, with EXTRA_OUTPUT set, the result intent does not carry the
            // file location.
            imagePath = file.getAbsolutePath();
            return file;
        }

        /**
         * This method returns the ActionResult bound to the given output name
         */
        @Override
        public ActionResult select(String name) {
            ActionResult ar;
            // Any name other than the two outputs gets an empty binding rather than null.
            if("OnGetPicture".equals(name)){
                ar = new Binding(getPictureOutput(), false);
            }
            else if("OnViewController".equals(name)){
                ar = new Binding(getViewController(), false);
            }
            else {
                ar = Binding.empty();
            }
            return ar;
        }

        public PageContainer getViewController() {
            if(viewController == null){
                // Looked up once and cached. The cast throws ClassCastException if the child is
                // not a PageContainer.
                viewController = (PageContainer) this.getChildObject("OnViewController");
            }
            return  viewController;
        }

        public Producer getPictureOutput(){
            if(takePicture == null){
                // Looked up once and cached. It can stay null when no OnGetPicture child exists,
                // and callers of children() check for that.
                takePicture = (Producer) this.getChildObject("OnGetPicture");
            }
            return takePicture;
        }

        /**
         * Lets MainActivity forward its activity result to this instance.
         */
        public interface ResultListener{
            public void onActivityResult(int requestCode, int resultCode, Intent data);
        }

        /**
         * resolveActivity returns null when no installed app can take pictures, and then nothing
         * is launched. The callback is registered in every case.
         */
        public void launchCamera(){
                //Open the camera intent
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(GuiGlobals.getActivity().getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        // If an IOException occurs, photoFile stays null and no capture starts.
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // EXTRA_OUTPUT makes the camera app write the full-size photo to this file
                        // instead of returning a thumbnail.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                        if (takePictureIntent.resolveActivity(GuiGlobals.getActivity().getPackageManager()) != null) {
                            // Request code 12 tags this capture for the activity's result
                            // handling.
                            GuiGlobals.getActivity().startActivityForResult(takePictureIntent, 12);
                        }
                    }
                }
                // register the callback for the camera result
                setResultCallback(resultCallback);
            }

        /**
         * Stores the listener in a public field of MainActivity, replacing any earlier one. The
         * main frame's context must be a MainActivity, or the cast throws.
         */
        public void setResultCallback(ResultListener resultListener) {
            ((MainActivity)GuiGlobals.getMainFrame().getContext()).pictureManager = resultListener;
        }

        /**
         * Replaced by a new provider on every upload.
         */
        private CognitoCachingCredentialsProvider credentialsProvider;

        /**
         * Reports only the picture output as a child, and only when it exists. The view controller
         * is left out.
         */
        @Override
        public List<Object> children() {
            ArrayList<Object> ret = new ArrayList<Object>();
            if(this.getPictureOutput() != null) {ret.add(this.getPictureOutput());}
            return ret;
        }

        /**
         * Raw AsyncTask. doInBackground casts its arguments to String[] and calls uploadImage off
         * the main thread. onPostExecute then runs on the main thread with the returned name.
         */
        private class UploadTask extends AsyncTask {
            /**
             * params[0] is the location id, params[1] the image name and params[2] the local file
             * path.
             */
            protected String uploadImage(String ... params){

                // Initializing Amazon S3
                credentialsProvider = new CognitoCachingCredentialsProvider(
                        GuiGlobals.getActivity(),    // get the context for the application
                        "YOUR_AWS_ACCOUNT_ID",    // Account Id
                        "YOUR_IDENTITY_POOL_ID",   // Identity Pool Id
                        "YOUR_UNAUTH_ROLE_ARN",  // Unauthenticated Role ARN
                        "YOUR_AUTH_ROLE_ARN", // Authenticated Role ARN
                        Regions.EU_WEST_1  // Region
                );

                // Creating an Amazon S3 client for this upload
                AmazonS3Client s3Client = new AmazonS3Client(credentialsProvider);

                // Build the object key from the params
                String bucketName = "applications-files";
                // Objects are grouped by location under camera_uploads, named after the image name
                // with a .jpeg suffix.
                String key = params[0] + "/camera_uploads/" + params[1] + ".jpeg";
                // Create put object request
                PutObjectRequest por = new PutObjectRequest(bucketName, key, new File(params[2]));

                // Apply access control
                AccessControlList accessControlList = new AccessControlList();
                // Grants read access to all users, so the object can be fetched without
                // credentials.
                accessControlList.grantPermission(GroupGrantee.AllUsers, Permission.Read);
                por.withAccessControlList(accessControlList);

                // Upload image
                s3Client.putObject(por);
                // The returned name reaches onUploadComplete through onPostExecute.
                return params[1];
            }

            /**
             * Clearing imagePath means a later OK result with no new file does not upload again.
             * The base onPostExecute does nothing.
             */
            protected void onUploadComplete(String imageName) {
                AppLogger.getInstance().info(logTag, "Successful!");
                imagePath = null;
                super.onPostExecute(imageName);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                // Works because execute received a String[], which becomes the varargs array
                // itself.
                return uploadImage((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onUploadComplete((String) result);
            }
        }

    }
}
