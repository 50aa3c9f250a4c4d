/*
 * Shows a set of pictures, passed in as two newline-separated strings (file paths and captions),
 * and lets the user add pictures from the camera or gallery, delete them, edit captions and share
 * them. onCreate reads the strings from the arguments or from saved state. setscreenfields splits
 * them into photoitems and phototextitems and rebuilds the grid of thumbnail, caption and share
 * rows. Results from the camera, gallery, permission, delete and caption screens arrive in
 * onActivityResult, which either goes through savepicture or rebuilds the caption string itself.
 * savepicture rewrites both strings from the lists, writes any new bitmap as JPEG, redraws the
 * grid and hands the strings to the host through onselectpictureListener, while returncast picks
 * which hints and controls appear.
 */
package net.solmelio.hydroapp;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class pictureFragment extends Fragment {
    /**
     * Picture paths parsed from photostrings, in display order. Each thumbnail's view id is its
     * index here, so the click and delete handlers look up the path by that id.
     */
    ArrayList<String> photoitems;
    /**
     * Captions at the same positions as photoitems; a blank caption is stored here as the
     * IDS_FOTOTEXT placeholder.
     */
    ArrayList<String> phototextitems;
    /**
     * Path of the file the camera was asked to fill. It is set by getfromcamera and read when
     * result 113 arrives.
     */
    private String photofile;
    /**
     * One line per picture at the same position in both strings. These strings are what gets
     * saved, sent to the host and parsed again.
     */
    private String photostrings, phototextstrings;
    private library lib;
    private ImageButton camera;
    /**
     * returncast comes from the arguments and selects the hint, which buttons show and whether
     * long taps are attached. deleteid holds the index of the long-tapped picture until request
     * 101 returns, and is -1 before any long tap.
     */
    private int returncast, deleteid = -1;
    /**
     * Result of lib.cameraexists; the click listener and setscreenfields check it again so the
     * camera button stays unused when it is false.
     */
    private boolean cameraexists;


    /**
     * Callback the host activity must implement. It receives the current path and caption strings
     * after each savepicture and on every save of state.
     */
    public interface onselectpictureListener {
        public void getpicturefile(String picturefile, String picturetext);
    }

    onselectpictureListener listener;

    /**
     * Keeps the activity as the listener. A host that does not implement the interface fails here,
     * with a clearer message, rather than at the first callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (onselectpictureListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onselectpictureListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lib = new library(getActivity().getApplicationContext());
        // Saved state takes priority over the arguments, so edits made since creation survive
        // recreation.
        if (savedInstanceState != null) {
            photostrings = savedInstanceState.getString("photofile");
            phototextstrings = savedInstanceState.getString("photofiletext");
            returncast = savedInstanceState.getInt("returncast");
            photofile = savedInstanceState.getString("camerafile");
            // A result can reach a recreated fragment before its view is laid out, so the lists
            // are built now.
            setscreenfields();
        } else {
            // On first creation the host must have set arguments; without them getArguments
            // returns null and this line throws.
            photostrings = getArguments().getString("photofile");
            phototextstrings = getArguments().getString("photofiletext");
            returncast = getArguments().getInt("returncast");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, wires the camera button and defers building the grid with
        // view.post.
        View view = inflater.inflate(R.layout.fragment_picture, container, false);

        camera = (ImageButton) view.findViewById(R.id.camera);
        cameraexists = lib.cameraexists(getActivity());
        // The button is hidden when no camera is present, and the listener checks cameraexists
        // again before acting.
        if (!cameraexists) camera.setVisibility(View.GONE);
        if (camera != null) {
            // savepicext in appPrefs decides whether a tap goes through the grandpermissions
            // screen first; a missing key counts as false.
            SharedPreferences sharedPref = getActivity().getSharedPreferences("appPrefs", Context.MODE_PRIVATE);
            boolean savetoexternal = false;
            if (sharedPref.contains("savepicext")) {
                savetoexternal = sharedPref.getBoolean("savepicext", false);
            }
            final boolean finalSavetoexternal = savetoexternal;
            camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.IDS_ONLYLONGTAP), Toast.LENGTH_SHORT).show();
                    if (!cameraexists) return;
                    // Below M, or with savepicext off, the camera opens at once. Otherwise
                    // grandpermissions is started with tipos 114, and its result 116 opens the
                    // camera from onActivityResult.
                    if (finalSavetoexternal == false || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        getfromcamera();
                        Globals globals = (Globals) getActivity().getApplication();
                        globals.addscreenclick("Image_from_Camera");
                    } else {
                        Intent i = new Intent(getActivity(), grandpermissions.class);
                        i.putExtra("tipos", 114);
                        startActivityForResult(i, 116);
                    }
                }
            });
            // In mode 119 no long tap is attached, so the gallery cannot be reached from this
            // button.
            if (returncast != 119)
                camera.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // From M on, the permission screen runs first and result 115 opens the
                        // gallery; earlier versions pick straight away. The click is counted
                        // either way, before any picture is chosen.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Intent i = new Intent(getActivity(), grandpermissions.class);
                            i.putExtra("tipos", 114);
                            startActivityForResult(i, 115);
                        } else {
                            pickfromgallery();
                        }
                        Globals globals = (Globals) getActivity().getApplication();
                        globals.addscreenclick("Image_from_Gallery");
                        return true;
                    }
                });
        }

        // The button is hidden in modes 119 and 129, and in mode 109 once a picture exists;
        // setscreenfields checks the 109 case again on every redraw.
        if (returncast == 119 || (returncast == 109 && !photostrings.isEmpty()) || returncast == 129)
            camera.setVisibility(View.GONE);

        // Posting the build lets it run once the view is attached and laid out, so setscreenfields
        // can read the container width.
        view.post(new Runnable() {
            @Override
            public void run() {
                setscreenfields();
            }
        });
        return view;
    }

    /**
     * Creates a new jpg file through lib and starts the capture intent through a chooser with
     * request 113. photofile is set to that path whether or not the full-size option is on, so
     * result 113 always knows where to save.
     */
    private void getfromcamera() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences("appPrefs", Context.MODE_PRIVATE);
        // savefullsizepic defaults to true. When it is true EXTRA_OUTPUT is set and the camera
        // writes into the file; when it is false the camera returns only a small bitmap in the
        // data extra.
        boolean savefullsize = true;
        if (sharedPref.contains("savefullsizepic")) {
            savefullsize = sharedPref.getBoolean("savefullsizepic", true);
        }

        final String title = getResources().getString(R.string.IDS_GETTHEPICTURE);
        Intent imageintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing starts if no app handles ACTION_IMAGE_CAPTURE, or if the file cannot be created,
        // in which case only a toast is shown.
        if (imageintent.resolveActivity(getActivity().getPackageManager()) != null) {
            File f = null;
            try {
                f = lib.createnewfile("jpg", Environment.DIRECTORY_PICTURES);
            } catch (IOException e) {
                Toast.makeText(getActivity(), getResources().getString(R.string.IDS_CREATEFILEERROR) + "camera.setOnClickListener()", Toast.LENGTH_SHORT).show();
            }
            if (f != null) {
                if (savefullsize) {
                    // From N on, the file is handed to the camera as a FileProvider content Uri;
                    // older versions use the plain file Uri.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri imageUri = FileProvider.getUriForFile(getActivity()
                                , "net.solmelio.hydroapp.provider", f);
                        imageintent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    } else {
                        Uri imageUri = Uri.fromFile(f);
                        imageintent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    }
                }
                photofile = f.getAbsolutePath();
                Intent chooserIntent = Intent.createChooser(imageintent, title);
                startActivityForResult(chooserIntent, 113);

            }

        }
    }

    /**
     * Opens an ACTION_PICK chooser for images with request 112. From Q the pick targets the
     * external images collection; before that only the MIME type is set.
     */
    private void pickfromgallery() {
        String title = getResources().getString(R.string.IDS_CHOOSETHEPICTURE);
        Intent i = new Intent(Intent.ACTION_PICK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        } else {
            i.setType("image/*");
        }


        startActivityForResult(Intent.createChooser(i, title), 112);
    }

    /**
     * Rebuilds both lists from the strings even when there is no view yet, as in the onCreate
     * call, and then redraws the grid if a view exists. Pictures are laid out in groups of
     * realitems columns. Each group adds a thumbnail row, a caption row (except in modes 109 and
     * 129) and a share row.
     */
    private void setscreenfields() {
        View view = getView();
        photoitems = new ArrayList<>();
        phototextitems = new ArrayList<>();
        // With no path string the lists stay empty and nothing is drawn, not even the hint.
        if (photostrings == null) return;
        // Example: "a.jpg\nb.jpg\n" gives two entries, because split drops trailing empty strings.
        // An empty entry in the middle, as in "a\n\nb", stops the loop, so b is not listed.
        String[] photos = photostrings.split("\n");
        String[] tphotos = phototextstrings.split("\n");
        for (int i = 0; i < photos.length; i++) {
            if (photos[i].isEmpty()) break;
            photoitems.add(photos[i]);
            // A blank caption is shown as the IDS_FOTOTEXT placeholder. blankcaption turns the
            // placeholder back into " " before saving.
            if (tphotos[i].trim().length() == 0)
                tphotos[i] = getResources().getString(R.string.IDS_FOTOTEXT);
            phototextitems.add(tphotos[i]);
        }

        // Without a view only the lists are rebuilt.
        if (view == null) return;
        // In mode 109 the camera button shows only while the list is empty.
        if (returncast == 109 && cameraexists) camera.setVisibility(photoitems.isEmpty() ? View.VISIBLE : View.GONE);
        LinearLayout tablelayout = (LinearLayout) view.findViewById(R.id.tablecontainer);
        TextView hint = (TextView) view.findViewById(R.id.hint);

        if (photoitems.size() > 0) {
            if (hint != null) {
                if (returncast == 119 || returncast == 129) {
                    hint.setText(getResources().getString(R.string.IDS_TAPTOVIEW));
                } else if (returncast == 109) {
                    hint.setText(getActivity().getResources().getString(R.string.IDS_TAPTODEVICEPIC));
                } else
                    hint.setText(getResources().getString(R.string.IDS_TAPTOADDMORE));

            }
            if (tablelayout != null) {
                tablelayout.removeAllViews();

                Display display = getActivity().getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // Two columns, or one when there is a single picture so that it takes the whole
                // width.
                int realitems = 2;

                if (photoitems.size() < 2) realitems = photoitems.size();

                //obtengo el margen del layout
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                int separacion = margins.leftMargin + margins.rightMargin;
                FrameLayout cameracontent = (FrameLayout) getActivity().findViewById(R.id.content_camera);
                int w;
                // Example: a container 1080 px wide with margins of 16 and 16 and two columns
                // gives w = (1080 - 32) / 2 = 524 per thumbnail. The screen width is used when the
                // activity has no content_camera frame.
                if (cameracontent != null) w = (cameracontent.getWidth() - separacion) / realitems;
                else w = (size.x - separacion) / realitems; //usé ancho de pantalla
                // fil avanza en el bucle de los botones de compartir
                for (int fil = 0; fil < photoitems.size(); ) {

                    TableRow tableRow = new TableRow(getActivity());
                    tableRow.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, realitems));
                    int imgfil = fil;
                    for (int col = 0; col < realitems && imgfil < photoitems.size(); col++, imgfil++) {
                        ImageView imageView = new ImageView(getActivity());
                        TableRow.LayoutParams lparams = new TableRow.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        lparams.gravity = Gravity.CENTER;
                        imageView.setLayoutParams(lparams);
                        imageView.setPadding(5, 5, 5, 5);

                        // A missing file still gets an empty cell that responds to clicks.
                        File imgFile = new File(photoitems.get(imgfil));
                        if (imgFile.exists()) {
                            try {
                                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                imageView.setImageBitmap(myBitmap);
                            } catch (OutOfMemoryError e) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.ERR_OUTOFMEMORY), Toast.LENGTH_SHORT).show();
                                continue;
                            }
                        }

                        imageView.getLayoutParams().width = w;

                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        imageView.setAdjustViewBounds(true);
                        // The id is the list index, which both listeners read back with getId.
                        imageView.setId(imgfil);
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), pictureActivity.class);
                                intent.putExtra("photofile", photoitems.get(v.getId()));
                                startActivity(intent);
                            }
                        });
                        // No long tap to delete in mode 119.
                        if (returncast != 119)
                            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    // The index waits in deleteid until the DialogActivity
                                    // confirmation comes back as request 101.
                                    deleteid = v.getId();
                                    Intent delete = new Intent(getActivity(), DialogActivity.class);
                                    delete.putExtra("dlgtitle", R.string.IDS_DELETETITLE);
                                    delete.putExtra("dlgtext", R.string.IDS_CONFIRMPICDELETE);
                                    delete.putExtra("dlgtype", 1);
                                    delete.putExtra("icon", android.R.drawable.ic_delete);
                                    startActivityForResult(delete, 101);
                                    return true;
                                }
                            });
                        tableRow.addView(imageView);
                    }
                    tablelayout.addView(tableRow);
                    // The caption row is skipped in modes 109 and 129.
                    if (returncast != 109 && returncast != 129) {
                        tableRow = new TableRow(getActivity());
                        tableRow.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, realitems));
                        int txtfil = fil;
                        for (int col = 0; col < realitems && txtfil < photoitems.size(); col++, txtfil++) {
                            final int finalFil = txtfil;
                            String texto;
                            // A picture without a caption entry shows IDS_SHARESUBJECT instead.
                            if (txtfil < phototextitems.size())
                                texto = phototextitems.get(txtfil);
                            else
                                texto = getResources().getString(R.string.IDS_SHARESUBJECT);
                            TextView button = new TextView(getActivity());
                            TableRow.LayoutParams lparams = new TableRow.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                            lparams.setMargins(5, 15, 5, 20);
                            button.setLayoutParams(lparams);
                            button.setPadding(5, 15, 5, 15);//int left, int top, int right, int bottom
                            button.setText(texto);
                            button.setBackgroundResource(R.drawable.editbox);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Opens the caption editor with subject_id -2, the index as
                                    // the clientid string and the current caption. The edited text
                                    // comes back as request 128.
                                    Intent intent = new Intent(getActivity(), virtdevicePopUp.class);
                                    intent.putExtra("subject_id", (long) -2);
                                    intent.putExtra("clientid", Integer.toString(finalFil));
                                    intent.putExtra("iot_name", phototextitems.get(finalFil));
                                    startActivityForResult(intent, 128);
                                }
                            });
                            tableRow.addView(button);
                        }
                        tablelayout.addView(tableRow);
                    }
                    tableRow = new TableRow(getActivity());
                    tableRow.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, realitems));
                    // Only this loop advances fil, so the outer loop moves on to the next group,
                    // or ends, after the share row.
                    for (int col = 0; col < realitems && fil < photoitems.size(); col++, fil++) {
                        final String filename = photoitems.get(fil);

                        ImageView shareImageView = new ImageView(getActivity());
                        TableRow.LayoutParams lparams = new TableRow.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        shareImageView.setLayoutParams(lparams);
                        shareImageView.setPadding(5, 5, 5, 5);
                        shareImageView.setImageResource(R.drawable.ic_shareme);
                        shareImageView.setScaleType(ImageView.ScaleType.CENTER);

                        // Copied into a final so the listener keeps this picture's index.
                        final int finalFil1 = fil;
                        shareImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteid = v.getId();

                                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                String subject;
                                // A caption that is only whitespace is shared with
                                // IDS_SHARESUBJECT as the subject.
                                if (phototextitems.get(finalFil1).trim().length() == 0)
                                    subject = getResources().getString(R.string.IDS_SHARESUBJECT);
                                else
                                    subject = phototextitems.get(finalFil1);
                                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                                String extratext = getResources().getString(R.string.IDS_SHARETEXT);
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, extratext);
                                // From N on a file:// Uri may not leave the app, so the picture
                                // is shared through the FileProvider, as the camera output is.
                                Uri pictureUri;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    pictureUri = FileProvider.getUriForFile(getActivity()
                                            , "net.solmelio.hydroapp.provider", new File(filename));
                                else
                                    pictureUri = Uri.fromFile(new File(filename));
                                sharingIntent.putExtra(Intent.EXTRA_STREAM, pictureUri);
                                sharingIntent.setType("image/jpeg");
                                startActivity(Intent.createChooser(sharingIntent,
                                        getResources().getString(R.string.IDS_SHAREUSING)));
                            }
                        });
                        tableRow.addView(shareImageView);
                    }
                    tablelayout.addView(tableRow);
                }
            }

        } else {
            // With no pictures the grid is cleared. Mode 119 gets the view hint and every other
            // mode the add hint.
            if (hint != null) {
                if (returncast == 119) {
                    hint.setText(getResources().getString(R.string.IDS_TAPTOVIEW));
                } else {
                    hint.setText(getResources().getString(R.string.IDS_TAPTOADD));
                }
            }
            if (tablelayout != null) {
                tablelayout.removeAllViews();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Hands the current strings to the host before saving them, so the host also holds the
        // latest values.
        listener.getpicturefile(photostrings, phototextstrings);
        outState.putString("photofile", photostrings);
        outState.putString("photofiletext", phototextstrings);
        outState.putInt("returncast", returncast);
        // Result 113 still needs the camera's file when it reaches a recreated fragment.
        outState.putString("camerafile", photofile);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request codes: 112 gallery pick, 113 camera, 115 and 116 permission granted, 101 delete
        // confirmed, 128 caption edited.
        switch (requestCode) {

            case 112:/* Cualquier pick picture */
                if (resultCode == Activity.RESULT_OK) {
                    // From Q the image is decoded through ImageDecoder from the content resolver;
                    // older versions use fixbitmap, which finds the file path and scales it down
                    // to screen size. The bitmap is then re-encoded into a new jpg from lib and
                    // added as a new picture, and any exception is only printed.
                    Uri selectedImage = intent.getData();
                    if (selectedImage != null) {
                        try {
                            Bitmap bitmap;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                ImageDecoder.Source source = ImageDecoder.createSource(
                                        getActivity().getApplicationContext()
                                                .getContentResolver(), selectedImage);
                                bitmap = ImageDecoder.decodeBitmap(source);
                            } else {
                                bitmap = fixbitmap(getActivity(), selectedImage, null);
                            }

                            if (bitmap != null) {
                                File f = lib.createnewfile("jpg", Environment.DIRECTORY_PICTURES);
                                if (f != null) {
                                    savepicture(bitmap, f.getAbsolutePath(), true);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
                break;

            case 113:/*Tomar foto con la cámara */
                if (resultCode == Activity.RESULT_OK) {

                    // A data extra carries the small bitmap the camera returns without
                    // EXTRA_OUTPUT, and it is written into photofile. With no extras the full
                    // image is already in photofile; it is read back, scaled down and written over
                    // itself.
                    if (intent != null && intent.getExtras() != null) {
                        try {
                            Bitmap bitmap = (Bitmap) intent.getExtras().get("data");
                            if (bitmap != null) {
                                savepicture(bitmap, photofile, true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            Uri imageUri = Uri.fromFile(new File(photofile));
                            if (imageUri != null) {
                                Bitmap bitmap = fixbitmap(getActivity(), imageUri, photofile);

                                if (bitmap != null) {
                                    savepicture(bitmap, photofile, true);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                break;

            case 115:/* Ok gallery permission */
                if (resultCode == Activity.RESULT_OK) {
                    pickfromgallery();
                }
                break;
            case 116:/* Ok camera permission */
                if (resultCode == Activity.RESULT_OK) {
                    getfromcamera();
                }
                break;
            case 101:/* confirmar delete foto */

                // A retvalue of "1" from DialogActivity confirms the delete. savepicture with add
                // false then drops every entry equal to that path from the strings and lists; the
                // file on disk is left in place.
                String retvalue = intent.getStringExtra("retvalue");
                if (retvalue != null) {
                    if (Integer.parseInt(retvalue) == 1) {
                        if (deleteid >= 0) {
                            String filename = photoitems.get(deleteid);
                            savepicture(null, filename, false);
                        }
                    }
                }
                break;

            case 128:/* Confirmación actualización texto fotografia */
                if (resultCode == Activity.RESULT_OK) {
                    if (intent != null) {
                        // The index comes back as the string sent in clientid. A whitespace
                        // caption is stored as a single space so its line is never empty.
                        int id = Integer.valueOf(intent.getStringExtra("clientid"));
                        String texto = intent.getStringExtra("fototext");
                        if (texto.trim().length() == 0) texto = " ";
                        phototextitems.set(id, texto);
                        phototextstrings = "";
                        // The caption string is rebuilt from the list, with blank or placeholder
                        // entries written as a space. Example: ["Roots", IDS_FOTOTEXT] gives
                        // "Roots\n \n".
                        for (int i = 0; i < phototextitems.size(); i++) {
                            String textval;
                            if (blankcaption(phototextitems.get(i)))
                                textval = " ";
                            else textval = phototextitems.get(i);
                            phototextstrings += String.format("%s\n", textval);
                        }
                        setscreenfields();
                        // In mode 118 the host is cast to cropsActivity and told at once. In other
                        // modes the new captions reach the listener only at the next savepicture
                        // or onSaveInstanceState.
                        if (returncast == 118) {
                            cropsActivity callingActivity = (cropsActivity) getActivity();
                            callingActivity.getpicturefile(photostrings, phototextstrings);
                        }
                    }
                }
                break;
        }
    }

    /** An empty caption, or the IDS_FOTOTEXT placeholder shown for one, is stored as " ". */
    private boolean blankcaption(String text) {
        // Blank captions and the placeholder both count, so a caption the user never set is never
        // saved as placeholder text.
        return text.trim().length() == 0 || text.equals(getResources().getString(R.string.IDS_FOTOTEXT));
    }

    /**
     * Rebuilds both strings from the lists: with add true it appends filename, and with add false
     * it leaves out every entry equal to filename. Example: items [a, b], add false, filename a
     * gives photostrings "b\n". It then writes myBitmap, if there is one, to filename as JPEG at
     * quality 100, redraws the grid and notifies the listener.
     */
    private void savepicture(Bitmap myBitmap, String filename, boolean add) {
        photostrings = "";
        phototextstrings = "";
        if (add) photoitems.add(filename);
        for (int i = 0; i < photoitems.size(); i++) {
            if (add || !photoitems.get(i).equals(filename)) {
                photostrings += photoitems.get(i);
                photostrings += "\n";
                // When adding, phototextitems is one entry shorter than photoitems, so get(i) on
                // the new last index throws. The catch then appends a blank caption to both the
                // list and the string.
                try {
                    if (blankcaption(phototextitems.get(i)))
                        phototextstrings += " \n";
                    else {
                        phototextstrings += phototextitems.get(i);
                        phototextstrings += "\n";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    phototextitems.add(" ");
                    phototextstrings += " \n";
                }
            }
        }
        // A failed write is only printed; the strings already list the file either way.
        if (myBitmap != null) {
            try {
                FileOutputStream out = new FileOutputStream(filename);
                myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setscreenfields();
        listener.getpicturefile(photostrings, phototextstrings);
    }

    /**
     * Decodes the image scaled down to about the screen size. A bounds-only pass reads the
     * dimensions. The larger of the two ratios, image width to screen width and image height to
     * screen height, is rounded to the nearest integer and used as inSampleSize. Example:
     * 4000x3000 on a 1080x1920 screen gives 3.70 and 1.56, so scaleFactor is (int)(3.70 + 0.5) =
     * 4. When filename is null the path comes from getRealPathFromURI; otherwise filename is read
     * directly. A FileNotFoundException gives null.
     */
    private Bitmap fixbitmap(Context context, Uri selectedImage, String filename) {
        Bitmap img;
        Bitmap retimg = null;
        String fname = getRealPathFromURI(context, selectedImage);
        File imagefile = new File(fname);
        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            if (filename == null)
                BitmapFactory.decodeStream(new FileInputStream(imagefile), null, options);
            else
                BitmapFactory.decodeFile(filename, options);

            int imageHeight = options.outHeight;
            int imageWidth = options.outWidth;

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            int scaleFactor = 1;

            if (imageHeight > height || imageWidth > width) {
                double minsizecheckW = (double) imageWidth * 1.0 / (double) width;
                double minsizecheckH = (double) imageHeight * 1.0 / (double) height;
                if (minsizecheckW > minsizecheckH)
                    scaleFactor = (int) (minsizecheckW + 0.5);
                else
                    scaleFactor = (int) (minsizecheckH + 0.5);
            }

            if (scaleFactor == 1) {
                if (filename == null)
                    img = BitmapFactory.decodeStream(new FileInputStream(imagefile));
                else
                    img = BitmapFactory.decodeFile(filename);
            } else {

                BitmapFactory.Options options2 = new BitmapFactory.Options();
                options2.inSampleSize = scaleFactor;
                if (filename == null)
                    img = BitmapFactory.decodeStream(new FileInputStream(imagefile), null, options2);
                else
                    img = BitmapFactory.decodeFile(filename, options2);
            }

            retimg = img;
        } catch (FileNotFoundException e) {
            retimg = null;
        }
        return retimg;
    }

    /**
     * Looks up the DATA column for the Uri to get a file path. Any failure, such as a missing
     * column or an empty cursor, returns an empty string, and the cursor is closed on every path.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception e) {
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
