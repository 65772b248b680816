/*
 * Lets the user photograph up to four views of the selected device, crop each photo, save a
 * recompressed copy and upload the photos one at a time as multipart POST requests. onCreate
 * starts two WebService requests: one for the device's existing online images and one for its SN.
 * Both replies arrive in onWebServiceReceive, and refreshHandler shows the online images. Tapping
 * a slot opens the camera, then the crop activity, then setPicToView and saveSmallBitmap, which
 * record that slot's local path. Submit needs every slot filled, then a background thread uploads
 * the local photos and reports to the UI through gethandler messages.
 */
package com.fw.gps.iottracking2.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.util.AppData;
import com.fw.gps.iottracking2.util.WebService;
import com.fw.songwei.xinmai.fw.gps.util.AnimateFirstDisplayListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拍照上传界面
 */
public class PhotoUpload extends Activity implements WebService.WebServiceListener, View.OnClickListener {

    /**
     * Sent in the Content-Type header and written between the parts in uploadForm, so both places
     * must use this same value.
     */
    private static final String BOUNDARY = "----WebKitFormBoundaryT1HoybnYeFOGFlBR";
    private ImageView iv1, iv2, iv3, iv4;   //上传照片的ImageView
    private Button btnBack, btnSubmit;  //返回 、提交按钮;
    private Dialog loadingProgressDialog;   //进度条Dialog

    /**
     * URLs of images already on the server, filled from the GetDeviceAnzhuangImg reply; a
     * non-empty value counts a slot as filled on submit even if no new photo was taken.
     */
    private String img1, img2, img3, img4;  //设备在线照片图1、图2、图3、图4
    /**
     * Kept across the camera result so that startPhotoZoom can open the same file the camera
     * wrote.
     */
    private Uri photo_temp_uri; //拍照返回的路径
    /**
     * Stays null until a photo for that slot is cropped; a non-null value makes uploadPic queue
     * that slot for upload.
     */
    private String photoPath1, photoPath2, photoPath3, photoPath4;  //存在手机路径
    /**
     * Set only when GetDeviceDetail replies with state 0; the upload thread stops with an error
     * while it is empty.
     */
    private String deviceSN;    //设备的SN

    private static final int requestCode_take_picture = 1;    //打开相机
    private static final int requestCode_zoom_picture = 3;  //裁剪图片

    /**
     * True means nothing is left to send for that slot, either because it has no local photo or
     * because its upload returned HTTP 200.
     */
    private boolean uploadPhotoBytes1, uploadPhotoBytes2, uploadPhotoBytes3, uploadPhotoBytes4;    //照片上传是否成功的标识
    /**
     * Set when a slot is tapped and read again after the camera and crop activities return, so the
     * result always lands in the slot tapped last.
     */
    private int photoIndex; //哪一张照片 （1-4）
    /**
     * Set by uploadPic when at least one slot has a local path; MSG_COMPLETE shows the success
     * toast only when it is true.
     */
    private boolean isHasPhoto; //是否上传了照片
    private Thread uploadThread;

    /**
     * Codes the upload thread sends to gethandler so that dialog, button and toast changes run on
     * the main thread.
     */
    private static final int MSG_LOADING_DIALOG = 16;
    private static final int MSG_COMPLETE = 17;
    private static final int MSG_UPLOAD_ERROR = 18;
    private static final int MSG_LOADING_DIALOG_DISMISS = 19;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.photoupload);

        iv1 = (ImageView) this.findViewById(R.id.iv1);
        iv2 = (ImageView) this.findViewById(R.id.iv2);
        iv3 = (ImageView) this.findViewById(R.id.iv3);
        iv4 = (ImageView) this.findViewById(R.id.iv4);
        btnBack = (Button) this.findViewById(R.id.button_back);
        btnSubmit = (Button) this.findViewById(R.id.btnSubmit);

        iv1.setOnClickListener(this);
        iv2.setOnClickListener(this);
        iv3.setOnClickListener(this);
        iv4.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);

        getData();
        getDeviceDetail();
    }

    /**
     * 在线设备照片获取
     */
    private void getData() {
        WebService service = new WebService(this, 0, null, "GetDeviceAnzhuangImg");
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
        service.addWebServiceListener(this);
        service.SyncGet(map);
    }

    /**
     * 获取设备SN
     */
    private void getDeviceDetail() {
        WebService service = new WebService(this, 1, null, "GetDeviceDetail");
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
        map.put("TimeZones", AppData.GetInstance(this).getTimeZone());
        service.addWebServiceListener(this);
        service.SyncGet(map);
    }

    @Override
    public void onWebServiceReceive(String ServiceName, int wsState, String Result) {
        // An empty reply is ignored and leaves the image fields or deviceSN unchanged.
        if (!TextUtils.isEmpty(Result)) {
            // The values 0 and 1 match the ones passed to the WebService constructors in getData
            // and getDeviceDetail, so this branch tells which request replied.
            if (wsState == 0) {
                try {
                    JSONObject js = new JSONObject(Result);
                    if (js.getInt("state") == 0) {
                        img1 = js.getString("img1");
                        img2 = js.getString("img2");
                        img3 = js.getString("img3");
                        img4 = js.getString("img4");
                        // The fields are written first, then the handler reads them when it loads
                        // the images.
                        refreshHandler.sendEmptyMessage(0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (wsState == 1) {
                try {
                    JSONObject js = new JSONObject(Result);
                    if (js.getInt("state") == 0) {
                        deviceSN = js.getString("sn");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back://返回
                PhotoUpload.this.finish();
                break;
            case R.id.btnSubmit://提交
                // A slot counts as filled when it has a new local photo or a non-empty online
                // image.
                boolean iszHasPho1 = false;
                boolean iszHasPho2 = false;
                boolean iszHasPho3 = false;
                boolean iszHasPho4 = false;
                if (photoPath1 != null || !TextUtils.isEmpty(img1)) {
                    iszHasPho1 = true;
                }
                if (photoPath2 != null || !TextUtils.isEmpty(img2)) {
                    iszHasPho2 = true;
                }
                if (photoPath3 != null || !TextUtils.isEmpty(img3)) {
                    iszHasPho3 = true;
                }
                if (photoPath4 != null || !TextUtils.isEmpty(img4)) {
                    iszHasPho4 = true;
                }
                // && binds tighter than ||, so any single slot with neither source blocks submit;
                // for example, slots 1 to 3 filled and slot 4 empty shows photo_empty and returns.
                if (photoPath1 == null && TextUtils.isEmpty(img1)
                        || photoPath2 == null && TextUtils.isEmpty(img2)
                        || photoPath3 == null && TextUtils.isEmpty(img3)
                        || photoPath4 == null && TextUtils.isEmpty(img4)) {
                    Toast.makeText(PhotoUpload.this, R.string.photo_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Every slot passed the check above, so all four flags are true here and uploadPic
                // runs; with only online images the thread finds nothing to send and just reports
                // completion without a toast.
                if (iszHasPho1 || iszHasPho2 || iszHasPho3 || iszHasPho4) {
                    uploadPic();
                }
                break;
            case R.id.iv1:
                photoIndex = 1;
                takePhoto(photoIndex);
                break;
            case R.id.iv2:
                photoIndex = 2;
                takePhoto(photoIndex);
                break;
            case R.id.iv3:
                photoIndex = 3;
                takePhoto(photoIndex);
                break;
            case R.id.iv4:
                photoIndex = 4;
                takePhoto(photoIndex);
                break;
        }
    }

    //上传照片
    private void uploadPic() {
       // Reset so that a value left over from a previous submit cannot trigger the success toast.
       isHasPhoto = false;
        uploadThread = new Thread(uploadRunnable);
        // A slot without a local path is marked done, so only newly taken photos are sent and the
        // online images stay as they are.
        if (photoPath1 == null) {
            uploadPhotoBytes1 = true;
        } else {
            uploadPhotoBytes1 = false;
            isHasPhoto = true;
        }
        if (photoPath2 == null) {
            uploadPhotoBytes2 = true;
        } else {
            uploadPhotoBytes2 = false;
            isHasPhoto = true;
        }
        if (photoPath3 == null) {
            uploadPhotoBytes3 = true;
        } else {
            uploadPhotoBytes3 = false;
            isHasPhoto = true;
        }
        if (photoPath4 == null) {
            uploadPhotoBytes4 = true;
        } else {
            uploadPhotoBytes4 = false;
            isHasPhoto = true;
        }
        // Re-enabled when gethandler handles MSG_LOADING_DIALOG_DISMISS, which every exit of the
        // upload thread sends.
        btnSubmit.setEnabled(false);
        uploadThread.start();
    }

    private Runnable uploadRunnable = new Runnable() {
        @Override
        public void run() {
            int uploadIndex;
            String photoPath;

            // Each pass picks the lowest-numbered slot whose flag is false, so photos go out in
            // order 1 to 4, and the loop ends once all four flags are true.
            while (!(uploadPhotoBytes1 && uploadPhotoBytes2 && uploadPhotoBytes3 && uploadPhotoBytes4)) {
                try {
                    boolean uploadSuccess = false;
                    uploadIndex = 0;
                    photoPath = "";
                    if (!uploadPhotoBytes1) {
                        photoPath = photoPath1;
                        uploadIndex = 1;
                    } else if (!uploadPhotoBytes2) {
                        photoPath = photoPath2;
                        uploadIndex = 2;
                    } else if (!uploadPhotoBytes3) {
                        photoPath = photoPath3;
                        uploadIndex = 3;
                    } else if (!uploadPhotoBytes4) {
                        photoPath = photoPath4;
                        uploadIndex = 4;
                    }

                    // Without the SN no upload URL can be built, so the whole run stops and shows
                    // the upload error.
                    if (!TextUtils.isEmpty(deviceSN)) {
                        // The slot number goes both into the Img query parameter and into the file
                        // name; slot 2 sends Img=2 with the file name 2.jpg.
                        String actionUrl = "http://upload.example/upload.aspx?ID=" + deviceSN + "&DevicePassYOUR_DEVICE_PASSWORD&Img=" + uploadIndex;
                        // Sent once per photo; startProgressDialog dismisses the previous dialog
                        // before showing a new one.
                        gethandler.sendEmptyMessage(MSG_LOADING_DIALOG);
                        // 每张照片最多尝试上传3次
                        int retry = 3;
                        // Up to three attempts per photo; a success on the second attempt leaves
                        // retry at 1 and skips the failure branch.
                        while (!uploadSuccess && retry > 0) {
                            File toFile = new File(photoPath);
                            uploadSuccess = uploadForm(null, "pic", toFile, uploadIndex + ".jpg", actionUrl);
                            retry--;
                        }
                        // After three failures the thread returns and later slots are not sent;
                        // the next submit runs uploadPic again, which resets the flags, so every
                        // local photo is sent again.
                        if (!uploadSuccess && retry == 0) {
                            gethandler.sendEmptyMessage(MSG_LOADING_DIALOG_DISMISS);
                            gethandler.sendEmptyMessage(MSG_UPLOAD_ERROR);
                            return;
                        }
                        // Setting the slot's flag moves the next pass of the loop on to the
                        // following slot.
                        switch (uploadIndex) {
                            case 1:
                                uploadPhotoBytes1 = uploadSuccess;
                                break;
                            case 2:
                                uploadPhotoBytes2 = uploadSuccess;
                                break;
                            case 3:
                                uploadPhotoBytes3 = uploadSuccess;
                                break;
                            case 4:
                                uploadPhotoBytes4 = uploadSuccess;
                                break;
                        }

                    } else {
                        gethandler.sendEmptyMessage(MSG_LOADING_DIALOG_DISMISS);
                        gethandler.sendEmptyMessage(MSG_UPLOAD_ERROR);
                        return;
                    }

                } catch (Exception e) {
                    // The slot's flag stays false, so the next pass of the loop tries the same
                    // photo again.
                    e.printStackTrace();
                }


            }

            // Reached only after every slot flag is true.
            gethandler.sendEmptyMessage(MSG_LOADING_DIALOG_DISMISS);
            gethandler.sendEmptyMessage(MSG_COMPLETE);
        }
    };
    private Handler gethandler = new Handler() {
        // Created during activity construction, so it handles messages on the main thread even
        // though they are sent from the upload thread.
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                String str = "";
                switch (msg.what) {
                    case MSG_LOADING_DIALOG:
                        btnSubmit.setEnabled(false);
                        super.handleMessage(msg);
                        str = PhotoUpload.this.getResources().getString(R.string.uploading_photo);
                        startProgressDialog(str);
                        break;
                    case MSG_UPLOAD_ERROR:
                        Toast.makeText(PhotoUpload.this, getResources().getString(R.string.upload_failed), Toast.LENGTH_SHORT).show();
                        break;
                    case MSG_COMPLETE:
                        if (isHasPhoto){
                            Toast.makeText(PhotoUpload.this, getResources().getString(R.string.upload_success), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // The error paths send this message before MSG_UPLOAD_ERROR, so submit is
                    // enabled again after a failure as well.
                    case MSG_LOADING_DIALOG_DISMISS:
                        stopProgressDialog();
                        btnSubmit.setEnabled(true);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // 显示在线照片
    private Handler refreshHandler = new Handler() {
        // Ignores what the message holds and loads each non-empty online image into its slot; if
        // the reply arrives late, it replaces a local photo already shown in that slot.
        public void handleMessage(Message msg) {
            if (!TextUtils.isEmpty(img1)) {
                ImageLoader.getInstance().displayImage(img1, iv1, new AnimateFirstDisplayListener());
            }
            if (!TextUtils.isEmpty(img2)) {
                ImageLoader.getInstance().displayImage(img2, iv2, new AnimateFirstDisplayListener());
            }
            if (!TextUtils.isEmpty(img3)) {
                ImageLoader.getInstance().displayImage(img3, iv3, new AnimateFirstDisplayListener());
            }
            if (!TextUtils.isEmpty(img4)) {
                ImageLoader.getInstance().displayImage(img4, iv4, new AnimateFirstDisplayListener());
            }
        }
    };


    //拍照
    private void takePhoto(int p) {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // Slot N always writes N.jpg in this folder, so a new capture overwrites the previous raw
        // photo for that slot.
        String path = Environment.getExternalStorageDirectory().toString() + "/" + AppData.LoginApp + "/";
        String fileName = p + ".jpg";
        // 创建一个文件夹
        File out = new File(path);
        if (!out.exists()) {
            out.mkdirs();
        }

        // 创建一个文件
        File file = new File(path, fileName);
        // 设置拍照后图片保存的路径
        String newPath = path + fileName;

        // The file does not have to exist yet; the camera creates it at this Uri.
        photo_temp_uri = getUriForFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photo_temp_uri);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(intent, requestCode_take_picture);
    }

    /**
     * 适配 Android 7.0 以上使用 FileProvider
     */
    private Uri getUriForFile(File file) {
        if (file == null) {
            throw new NullPointerException();
        }
        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        } else {
            imageUri = Uri.fromFile(file);
        }
        return imageUri;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case requestCode_take_picture: //拍照完成后，调用照片裁剪函数
                // -1 is Activity.RESULT_OK; a cancelled capture skips cropping and leaves the slot
                // as it was.
                if (resultCode == -1 && photo_temp_uri != null) {
                    startPhotoZoom(photo_temp_uri);
                }
                break;
            case requestCode_zoom_picture: //取得裁剪后的图片
                // Only the presence of data is checked here, not resultCode; since return-data is
                // false, setPicToView reads the cropped image from disk.
                if (data != null) {
                    setPicToView();
                }
                break;
        }
    }

    // 裁剪照片
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Lets the crop app read and write the content Uri handed to it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // image aspect ratio 
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // image pixel 
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", false);

        // 创建一个文件夹
        String sdcardPath = Environment.getExternalStorageDirectory().toString() + "/" + AppData.LoginApp + "/";
        File out = new File(sdcardPath);
        if (!out.exists()) {
            out.mkdir();
        }
        // 要保存的图片: 即拍照的那个文件, 所以对 data 的写权限也授予了它

        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                getUriForFile(new File(Environment.getExternalStorageDirectory().toString() + "/" + AppData.LoginApp + "/" + photoIndex + ".jpg")));

        startActivityForResult(intent, requestCode_zoom_picture);

    }


    // 缩放图像
    public Bitmap ratio(Bitmap image, float pixelW, float pixelH) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, os);
        // Integer kilobytes; a value over 1024 means the quality-100 output is larger than 1 MB,
        // so it is encoded again at quality 50.
        if (os.toByteArray().length / 1024 > 1024) {// 如果图片大于1M,进行压缩避免在生成图片（BitmapFactory.decodeStream）时溢出
            os.reset();
            image.compress(Bitmap.CompressFormat.JPEG, 50, os);
        }
        ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // This pass only fills outWidth and outHeight and returns no pixels.
        newOpts.inJustDecodeBounds = true;
        newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, newOpts);
        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        float hh = pixelH;
        float ww = pixelW;
        int be = 1;
        if (w > h && w > ww) {
            be = (int) (newOpts.outWidth / ww);
        } else if (w < h && h > hh) {
            be = (int) (newOpts.outHeight / hh);
        }
        if (be <= 0)
            be = 1;
        newOpts.inSampleSize = be;// 设置缩放比例
        is = new ByteArrayInputStream(os.toByteArray());
        bitmap = BitmapFactory.decodeStream(is, null, newOpts);
        return bitmap;
    }

    //选择图片
    private void setPicToView() {
        Bitmap bitmap = null;
        try {
            String sdcardPath = Environment.getExternalStorageDirectory().toString() + "/" + AppData.LoginApp + "/";
            String photoName = photoIndex + ".jpg";
            // The path first points at the raw N.jpg; saveSmallBitmap replaces it with the
            // compressed copy, so if decoding or saving fails, the cropped file itself is what
            // gets uploaded.
            switch (photoIndex) {
                case 1:
                    photoPath1 = sdcardPath + photoName;
                    break;
                case 2:
                    photoPath2 = sdcardPath + photoName;
                    break;
                case 3:
                    photoPath3 = sdcardPath + photoName;
                    break;
                case 4:
                    photoPath4 = sdcardPath + photoName;
                    break;
            }
            // Reads the file that the crop activity wrote through EXTRA_OUTPUT.
            FileInputStream in = new FileInputStream(sdcardPath + photoName);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
            if (bitmap != null) {
                saveSmallBitmap(bitmap);//保存并显示图片
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 保存压缩后的图片
    public void saveSmallBitmap(Bitmap myBitmap) {
        String sdcardPath = Environment.getExternalStorageDirectory().toString() + "/" + AppData.LoginApp + "//small/";
        // Names made from the current time to the second give each save a new file; two saves
        // within the same second share a name, and the older file is deleted first.
        String photoName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
        // 创建一个文件夹
        File out = new File(sdcardPath);
        if (!out.exists()) {
            out.mkdirs();
        }
        File f = new File(sdcardPath, photoName);
        if (f.exists()) {
            f.delete();
        }
        try {
            FileOutputStream out1 = new FileOutputStream(f);
            // 质量90
            myBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out1);
            out1.flush();
            out1.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // After a good write, the slot's upload path and its thumbnail both switch to the
        // compressed copy.
        switch (photoIndex) {
            case 1:
                photoPath1 = sdcardPath + photoName;
                iv1.setImageURI(Uri.parse(sdcardPath + photoName));
                break;
            case 2:
                photoPath2 = sdcardPath + photoName;
                iv2.setImageURI(Uri.parse(sdcardPath + photoName));
                break;
            case 3:
                photoPath3 = sdcardPath + photoName;
                iv3.setImageURI(Uri.parse(sdcardPath + photoName));
                break;

            case 4:
                photoPath4 = sdcardPath + photoName;
                iv4.setImageURI(Uri.parse(sdcardPath + photoName));
                break;
        }

    }

    // 按比例缩放
    private static Bitmap small(Bitmap bm) {
        Matrix matrix = new Matrix();
        float w = 400 / bm.getWidth();
        float ww = 300 / bm.getWidth();
        if (w > ww) {
            w = ww;
        }
        if (w <= 0) {
            w = 0.1f;
        }
        matrix.postScale(w, w);
        Bitmap resizeBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        return resizeBitmap;
    }

    // loaddialog
    private void startProgressDialog(String msg) {
        // Dismisses any dialog already showing, so only one loading dialog exists at a time;
        // errors are logged and do not stop the upload.
        try {
            if (loadingProgressDialog != null) {
                loadingProgressDialog.dismiss();
            }
            loadingProgressDialog = createLoadingDialog(this, msg);
            loadingProgressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopProgressDialog() {
        // Clearing the field lets startProgressDialog tell whether a dialog is still open.
        if (loadingProgressDialog != null) {
            loadingProgressDialog.dismiss();
            loadingProgressDialog = null;
        }
    }

    /**
     * Builds a dialog that the back key cannot close, showing the given text with an animated
     * image from the progressdialog layout.
     */
    public static Dialog createLoadingDialog(Context context, String msg) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.progressdialog, null);// 得到加载view
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字

        // 加载动画
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.progressdialog);
        // 使用ImageView显示动画
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        tipTextView.setText(msg);// 设置加载信息

        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog

        loadingDialog.setCancelable(false);// 不可以用“返回键”取消
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局
        return loadingDialog;
    }

    /***
     * 上传文件至Server的方法
     */
    public boolean uploadForm(Map<String, String> parameters, String field,
                              File file, String fileName, String urlString) {
        // Writes a multipart body with the optional text fields, one image part header, the file
        // bytes in 1 KB chunks and the closing boundary. Returns true only on HTTP 200, and false
        // on any other code or any exception.
        try {

            // A blank name falls back to the file's own name.
            if (fileName == null || fileName.trim().equals("")) {
                fileName = file.getName();
            }

            StringBuilder sb = new StringBuilder();
            /**
             * 普通的表单数据
             */
            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    sb.append("--" + BOUNDARY + "\r\n");
                    sb.append("Content-Disposition: form-data; name=\"" + key + "\"" + "\r\n");
                    sb.append("\r\n");
                    sb.append(parameters.get(key) + "\r\n");
                }
            }
            sb.append("--" + BOUNDARY + "\r\n");
            sb.append("Content-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName + "\"" + "\r\n");
            sb.append("Content-Type: image/jpeg" + "\r\n");
            sb.append("\r\n");

            // Headers are counted as UTF-8 bytes, not characters, because Content-Length is a byte
            // count and a non-ASCII file name takes more bytes than characters.
            byte[] fileDiv = sb.toString().getBytes("UTF-8");
            byte[] endData = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");
            System.out.println(sb.toString());

            URL url = new URL(urlString);
            System.out.println("-url--" + urlString);
            HttpURLConnection uc = (HttpURLConnection) url.openConnection();

            uc.setRequestMethod("POST");
            uc.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            // The length is taken from the file before sending, so the file must not change size
            // while it is being streamed.
            uc.setRequestProperty("Content-Length", String.valueOf(fileDiv.length + file.length() + endData.length));

            uc.setDoOutput(true);
            OutputStream os = uc.getOutputStream();

            InputStream is = new FileInputStream(file);
            os.write(fileDiv);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            os.write(endData);
            is.close();
            os.close();
            System.out.println(uc.getResponseMessage() + "-response--"
                    + uc.getResponseCode());

            // Reading the response code completes the request; any status other than 200 counts as
            // a failed attempt for the retry loop.
            if (uc.getResponseCode() == 200) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
