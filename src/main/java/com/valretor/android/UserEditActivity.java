/*
 * Lets a signed-in user view and change their profile: avatar, nickname, email, sex and district
 * are edited here, while phone and password are handed to their own activities. onCreate takes the
 * user JSON from the Common application object, and pushUserDataToUI copies it into the views.
 * Each edit dialog ends in pushToApi, which sends one field to "user-update". On code 0 it writes
 * the value back into userData and redraws every view. An avatar change runs through activity
 * results in order: gallery or camera, then the crop intent, then uploadAvatar, whose returned
 * value is saved through pushToApi("avatar").
 */
package com.valretor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.tencent.stat.StatService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UserEditActivity extends ActionBarActivity {
    private Toast toast;
    private Common common;
    /**
     * Profile JSON that every edit dialog reads for its starting value and pushToApi updates after
     * a successful request; it is only assigned when onCreate finds a network.
     */
    private JSONObject userData;
    private District district;
    /**
     * Filled by the province dialog and read by pushToApi("district"), so the value survives
     * between the two nested dialogs and the request.
     */
    private int province_id;
    /**
     * Set by the city dialog just before pushToApi("district") is called; it keeps the last choice
     * after a later dialog is dismissed.
     */
    private int city_id;
    /**
     * Request codes passed to startActivityForResult so onActivityResult can tell which screen
     * returned.
     */
    private static final int GALLERY_PICTURE = 1;
    private static final int CAMERA_REQUEST = 2;
    /**
     * PIC_CROP has its own value, so a crop result is told apart from a gallery result, and only
     * the crop's bitmap is uploaded.
     */
    private static final int PIC_CROP = 3;
    /**
     * Content Uri the camera writes to; set by createImageFile, and null when the file does not
     * exist afterwards.
     */
    private Uri cameraPhotoUri;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
        common = (Common) getApplication();
        // 初始化
        district = new District(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Without a network the no-network layout is shown and userData stays null, so no profile
        // views are filled.
        if (common.isNetworkAvailable()){
            setContentView(R.layout.activity_user_edit);
            userData = common.getUserData();
            try {
                pushUserDataToUI();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            setContentView(R.layout.activity_no_network);
            toast.setText("网络连接失败,请检查一下网络");
            toast.show();
        }
    }
    /**
     * The action bar's up arrow simply closes this screen.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    private void pushUserDataToUI() throws  JSONException{
        // 头像
        ImageView imageView_avatar = (ImageView) findViewById(R.id.imageView_avatar);
        // An empty avatar string shows the bundled default image; otherwise the stored value is
        // appended to Common.getUrl() to form the image address Picasso loads.
        if (userData.getString("avatar").length() > 0){
            Picasso.with(this).load(Common.getUrl() + userData.getString("avatar")).into(imageView_avatar);
        }else{
            imageView_avatar.setImageResource(R.drawable.avatar);
        }
        // 昵称
        TextView textView_nickname = (TextView) findViewById(R.id.textView_nickname);
        textView_nickname.setText(userData.getString("nickname"));
        // 邮箱
        TextView textView_email = (TextView) findViewById(R.id.textView_email);
        textView_email.setText(userData.getString("email"));
        // 性别
        TextView textView_sex = (TextView) findViewById(R.id.textView_sex);
        // JSONObject.getInt also accepts numeric strings, so a sex stored as "2" by openUpdateSex
        // still reads as 2; an empty value or any number other than 1 or 2 leaves sex null and the
        // view shows no text.
        String sex = null;
        if (userData.getString("sex").length() > 0){
            if(userData.getInt("sex") == 1){
                sex = "男";
            }
            if(userData.getInt("sex") == 2){
                sex = "女";
            }
        }
        textView_sex.setText(sex);
        // 地区
        TextView textView_district = (TextView) findViewById(R.id.textView_district);
        String province_name = null;
        String city_name = null;
        // The district text is written only when city_id is above 0, as "province-city" (names A
        // and B give "A-B"); with no city the view keeps its previous text.
        if(userData.getInt("province_id") > 0){
            province_name = district.getNameById(userData.getString("province_id"));
        }
        if(userData.getInt("city_id") > 0){
            city_name = district.getNameById(userData.getString("city_id"));
            textView_district.setText(province_name + '-' + city_name);
        }
        // 手机
        TextView textView_phone = (TextView) findViewById(R.id.textView_phone);
        textView_phone.setText(userData.getString("phone"));
    }
    public void openImageChoice(View v) {
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
        myAlertDialog.setPositiveButton("相册",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        Intent pictureActionIntent = new Intent(
                                Intent.ACTION_GET_CONTENT,
                                null);
                        pictureActionIntent.setType("image/*");
                        pictureActionIntent.putExtra("return-data", true);
                        startActivityForResult(
                                pictureActionIntent,
                                GALLERY_PICTURE);
                    }
                });
        myAlertDialog.setNegativeButton("拍照",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The camera is told to save its full-size photo to cameraPhotoUri through
                        // EXTRA_OUTPUT, and that same Uri is cropped when the camera returns.
                        Intent pictureActionIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        try {
                            // Sets cameraPhotoUri, which the camera writes to and onActivityResult
                            // reads once the camera returns.
                            createImageFile();
                        } catch (IOException ex) {
                            // Error occurred while creating the File
                        }
                        // If createImageFile threw, cameraPhotoUri still holds its earlier value,
                        // which may be null.
                        pictureActionIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);
                        startActivityForResult(pictureActionIntent, CAMERA_REQUEST);

                    }
                });
        myAlertDialog.show();
    }
    /**
     * Shows an editor filled with the current nickname and the cursor placed after the last
     * character. The update button sends the text exactly as typed through pushToApi; cancel only
     * closes the dialog.
     */
    public void openUpdateNickname(View v) throws JSONException{
        // 获取本地布局文件
        LayoutInflater inflater = getLayoutInflater();
        // 转化为view对象
        View view = inflater.inflate(R.layout.layout_edit_nickname, null);
        // 找到 EditText
        final EditText editText_nickname = (EditText) view.findViewById(R.id.editText_nickname);
        // 写入当前昵称
        editText_nickname.setText(userData.getString("nickname"));
        // 最后输入焦点
        editText_nickname.setSelection(editText_nickname.getText().length());
        // 弹出对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // view,按钮绑定
        builder.setView(view)
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        pushToApi("nickname", editText_nickname.getText().toString());
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel dialog
                    }
                });
        builder.show();
    }
    /**
     * Reuses the nickname layout and its EditText, so only the prefilled value and the key passed
     * to pushToApi ("email") differ from openUpdateNickname.
     */
    public void openUpdateEmail(View v) throws JSONException{
        // 获取本地布局文件
        LayoutInflater inflater = getLayoutInflater();
        // 转化为view对象
        View view = inflater.inflate(R.layout.layout_edit_nickname, null);
        // 找到 EditText
        final EditText editText_nickname = (EditText) view.findViewById(R.id.editText_nickname);
        // 写入当前邮箱
        editText_nickname.setText(userData.getString("email"));
        // 最后输入焦点
        editText_nickname.setSelection(editText_nickname.getText().length());
        // 弹出对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // view,按钮绑定
        builder.setView(view)
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        pushToApi("email", editText_nickname.getText().toString());
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel dialog
                    }
                });
        builder.show();
    }
    /**
     * The sex code maps to a list index by subtracting 1, so 1 selects index 0 and 2 selects index
     * 1; an empty sex preselects index 0. Tapping an item sends which + 1 as a string (the second
     * item sends "2") and closes the dialog at once.
     */
    public void openUpdateSex(View v) throws JSONException {
        // 读取性别列表
        final CharSequence[] sexArray = {"男", "女"};
        // 默认选中项
        int checked = 0;
        if(userData.getString("sex").length() > 0){
            checked = userData.getInt("sex") - 1;
        }
        // 弹出对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(sexArray, checked, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                pushToApi("sex", "" + (which + 1));
                // 响应
                dialog.dismiss();
            }
        });
        builder.show();
    }
    /**
     * Two-level choice: getListData(0) gives the top-level list, each item a Map with an "id".
     * Picking one stores province_id and loads its children by that id for a second dialog.
     * Picking a city stores city_id and calls pushToApi with an empty value, because pushToApi
     * reads both ids from the fields.
     */
    public void openUpdateDistrict(View v) throws JSONException{
        // 第1步.省级信息
        // 读取省级的地区列表
        final List provinceData = district.getListData(0);
        // 用户点击响应
        DialogInterface.OnClickListener selectedProvince = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 获取省级 id
                Map map = (Map) provinceData.get(which);
                // 赋值给全局变量
                province_id = Integer.parseInt(map.get("id").toString());
                // 第2步.市级信息
                // 读取市级的地区列表
                final List cityData = district.getListData(province_id);
                // 用户点击响应
                DialogInterface.OnClickListener selectedCity = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 获取市级 id
                        Map map = (Map) cityData.get(which);
                        // 加到全局变量
                        city_id = Integer.parseInt(map.get("id").toString());
                        // 推送 API
                        pushToApi("district", "");
                    }
                };
                // 弹出市级选择框
                AlertDialog cityDialog = district.alert(cityData, selectedCity);
                cityDialog.show();
            }
        };
        // 弹出省级选择框
        AlertDialog provinceDialog = district.alert(provinceData, selectedProvince);
        provinceDialog.show();

    }
    /**
     * Opens the phone-change steps; they read the phone from common.getUserData().
     */
    public void openEditPhone(View v) {
        startActivity(new Intent(this, UserEditPhoneActivity.class));
    }
    /**
     * Opens the password form; when it succeeds it calls common.cleanUserData(), and this screen's
     * onResume then checks the app token.
     */
    public void openEditPassword(View v) {
        startActivity(new Intent(this, UserEditPasswordActivity.class));
    }
    /**
     * Gallery, camera and crop results all arrive here, each with its own request code.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Gallery and camera results both feed performCrop, which starts a third result with
        // PIC_CROP. The gallery gives its Uri in data, while the camera's photo is already at
        // cameraPhotoUri.
        if (requestCode == GALLERY_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null){
                    // 剪裁图片
                    performCrop(data.getData());
                }else{
                    System.out.println("data is null");
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                System.out.println("取消选择图片");
            }
        } else if(requestCode == CAMERA_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                performCrop(cameraPhotoUri);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                System.out.println("取消拍照");
            }
        }

        // Runs for the crop result. Only a result that carries a "data" bitmap extra is uploaded.
        if (requestCode == PIC_CROP && data != null) {
            //getting bitmap object from the returned extras
            Bundle extras = data.getExtras();
            // Both checks are needed because a crop app may return no extras or no "data" bitmap;
            // either way nothing is uploaded.
            if (extras != null && extras.getParcelable("data") != null) {
                Bitmap selectedBitmap = (Bitmap) extras.getParcelable("data");
                uploadAvatar(selectedBitmap);
            }
        }
    }
    /**
     * Scales the cropped bitmap, writes it as a JPEG file in the cache directory and posts it with
     * app_token as a multipart "image" field to "upload-avatar". On code 0 the response's "result"
     * is saved as the new avatar by a second request through pushToApi; any other code shows
     * "result" as the message.
     */
    private void uploadAvatar(Bitmap bitmap){
        // Forces 128x128 to match the size asked of the crop; a bitmap with another aspect ratio
        // is stretched, because the ratio is not preserved.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 128, 128, false);
        FileOutputStream out = null;
        // The same file name is used for each upload, so every call overwrites the previous image.
        String filePath = this.getCacheDir() + "temp_avatar.jpg";
        try {
            out = new FileOutputStream(filePath);
            // Quality 100 is the highest JPEG quality; if the write throws, the stack trace is
            // printed and the upload still goes ahead with whatever the file holds.
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        File myFile = new File(filePath);
        RequestParams params = new RequestParams();
        try {
            params.put("app_token", common.getAppToken());
            params.put("image", myFile);
        } catch(FileNotFoundException e) {
            //File not found
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(Common.getApiUrl() + "upload-avatar", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("code") == 0){
                        pushToApi("avatar", response.getString("result"));
                    }else{
                        toast.setText(response.getString("result"));
                        toast.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t){
                super.onFailure(statusCode, headers, res, t);
                System.out.println("上传接口错误:" + statusCode);
            }
        });
    }
    /**
     * Sends app_token plus only the parameter matching key; an unrecognised key sends the token
     * alone. For "district" the value argument is ignored and the two id fields are sent. On code
     * 0 userData is updated and the whole screen is redrawn, so the view always shows the saved
     * value rather than what was typed.
     */
    private void pushToApi(final String key, final String value){
        RequestParams params = new RequestParams();
        params.put("app_token", common.getAppToken());
        if(key.equals("avatar")){
            params.put("avatar", value);
        }
        if(key.equals("nickname")){
            params.put("nickname", value);
        }
        if(key.equals("email")){
            params.put("email", value);
        }
        if(key.equals("sex")){
            params.put("sex", value);
        }
        if(key.equals("district")) {
            params.put("province_id", province_id);
            params.put("city_id", city_id);
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.put(Common.getApiUrl() + "user-update", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("code") == 0){
                        // 更新全局变量
                        if(key.equals("district")){
                            // The district ids are stored as ints from the fields; every other key
                            // stores the string value, e.g. sex becomes "2".
                            userData.put("province_id", province_id);
                            userData.put("city_id", city_id);
                        }else{
                            userData.put(key, value);
                        }
                        // 重新显示
                        pushUserDataToUI();
                        // 提示信息
                        toast.setText("更新成功");
                        toast.show();
                    }else{
                        toast.setText(response.getString("result"));
                        toast.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t){
                super.onFailure(statusCode, headers, res, t);
                System.out.println("更新接口错误:" + statusCode);
            }
        });
    }
    /**
     * Asks a crop activity for a square 1:1 cut scaled to 128x128, returned as a bitmap in the
     * "data" extra that onActivityResult reads under PIC_CROP. When no activity handles the
     * action, a short toast is shown and nothing is uploaded.
     */
    private void performCrop(Uri picUri) {
        try {
            //call the standard crop action intent (the user device may not support it)
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            //indicate image type and Uri
            cropIntent.setDataAndType(picUri, "image/*");
            //set crop properties
            cropIntent.putExtra("crop", "true");
            //indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            //indicate output X and Y
            cropIntent.putExtra("outputX", 128);
            cropIntent.putExtra("outputY", 128);
            //retrieve data on return
            cropIntent.putExtra("return-data", true);
            //start the activity - we handle returning in onActivityResult
            startActivityForResult(cropIntent, PIC_CROP);
        }
        //respond to users whose devices do not support the crop action
        catch (ActivityNotFoundException anfe) {
            //display an error message
            String errorMessage = "Whoops - your device doesn't support the crop action!";
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }
    /**
     * Creates a new .jpg in the public DCIM directory and sets cameraPhotoUri to a MediaStore
     * content Uri for it. It looks up an existing row by the file's path, inserts a row with only
     * a display name when none is found, and sets null if the file does not exist. The cursor is
     * closed before returning.
     */
    private File createImageFile() throws IOException {
        // Create an image file
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM);
        // createTempFile puts a generated number between prefix and suffix, e.g.
        // temp_avatar123.jpg, so each call creates a new file.
        File image = File.createTempFile(
                "temp_avatar",   /* prefix */
                ".jpg",  /* suffix */
                storageDir      /* directory */
        );
        // 从 MediaStore 查找该文件的 Uri, 找不到时插入新记录
        String filePath = image.getAbsolutePath();
        Cursor cursor = this.getApplicationContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{ MediaStore.Images.ImageColumns._ID }, MediaStore.Images.ImageColumns.DATA + "=? ",
                new String[]{ filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            // The row id is appended to the images collection Uri, e.g. id 42 gives that Uri with
            // "/42" at the end.
            cameraPhotoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            if (image.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, image.getName());
                cameraPhotoUri = this.getApplicationContext().getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                cameraPhotoUri = null;
            }
        }
        if (cursor != null) cursor.close();
        return image;
    }

    @Override
    protected void onPause(){
        super.onPause();
        // StatService's pause and resume calls are paired with this activity's own lifecycle.
        StatService.onPause(this);
    }
    @Override
    protected void onResume(){
        super.onResume();
        StatService.onResume(this);

        // 未登录时,预防用户点击后页面显示错误
        if (common.getAppToken() == null){
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the District helper opened in onCreate; after this no district lookup may run.
        super.onDestroy();
        // 注销前关闭数据库
        district.close();
    }



}
