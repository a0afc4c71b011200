/*
 * Shows and edits the list of people. The head person has its own row and every other person gets
 * a row in a vertical list. On view creation a PersonModule loads a PersonFragmentModel on a new
 * thread, and fill() builds the rows on the main thread. Only after that is a ContentObserver
 * added to the controller's pool, so later inserts, updates and removals change single rows
 * through personRowMap. Editing happens in an EditPersonView overlay. An avatar is either a
 * built-in icon or a gallery photo that is decoded, shown in a CropImageView and written as a PNG.
 * Three toolbar configs (list, edit, photo) are swapped as these layers open and close.
 */
package com.meldeza.pf.fragments.person;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.edmodo.cropper.CropImageView;
import com.meldeza.common.Utils;
import com.meldeza.common.content.ContentObserver;
import com.meldeza.common.i.OnAnimationEndListener;
import com.meldeza.common.ui.widgetsex.toolbar.Toolbar;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfig;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfigFactory;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarImage;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarImageButton;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarListener;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarStyle;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarText;
import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.SystemParameters;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.PersonRole;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.PersonModule;
import com.meldeza.pf.data.controller.plugins.ConfigBudgetPlugin;
import com.meldeza.pf.data.models.main.PersonFragmentModel;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;
import com.meldeza.pf.delegate.OnBusEventReceive;
import com.meldeza.pf.dialogs.manage.DeleteDialog;
import com.meldeza.pf.dialogs.manage.DeleteOrHideItemDialog;
import com.meldeza.pf.dialogs.manage.RestoreDialog;
import com.meldeza.pf.dialogs.person.AvatarGridView;
import com.meldeza.pf.dialogs.person.PersonAvatar;
import com.meldeza.pf.dialogs.person.PersonRoleListDialog;
import com.meldeza.pf.dialogs.person.SelectAvatarDialog;
import com.meldeza.pf.fragments.FragmentWithToolbar;
import com.meldeza.pf.rx.SimpleSubscriber;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.edititems.person.EditPersonView;
import com.meldeza.pf.ui.widget.FragmentView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

public class PersonsFragment extends FragmentWithToolbar implements View.OnClickListener, PersonListRow.PersonViewListener, EditPersonView.Callback,
        FragmentView.Listener, OnBusEventReceive {

    /**
     * Argument and saved-state key for setup mode. In setup mode the Next button is shown, the
     * toolbar shows an icon and a setup title instead of Back, deletion uses DeleteDialog, and
     * goBack() declines to handle the press.
     */
    public static final String KEY_IS_SETUP_MODE = "keyIsSetupMode";

    /**
     * Request code of the image chooser, matched in onActivityResult.
     */
    private static final int SELECT_PHOTO = 100;
    /**
     * Request code of the storage-permission request, matched in onRequestPermissionsResult.
     */
    private static final int READ_PERMISSION_GRANTED = 200;

    /**
     * Saved-state keys for editPerson. Only the id and the edit-open flag are written unless the
     * edit view is open, and onFragmentCreate reads them back under the same condition.
     */
    private static final String KEY_PERSON_ID = "keyPersonId";
    private static final String KEY_PERSON_ROLE = "keyPersonRole";
    private static final String KEY_PERSON_NAME = "keyPersonName";
    private static final String KEY_PERSON_COLOR = "keyPersonColor";
    private static final String KEY_PERSON_PHOTO = "keyPersonPhoto";
    private static final String KEY_PERSON_SORT1 = "keyPersonSort1";
    private static final String KEY_EDIT_OPEN = "keyEditPerson";

    /**
     * Context from onAttach. It builds toolbar elements, rows and dialogs, and reads strings.
     */
    private Context mContext;

    private MainContentController controller;
    private PersonModule personModule;

    /**
     * Directory from the APP_PATH system parameter where savePhoto writes cropped images.
     */
    private String appPath;

    private LinearLayout list;
    /**
     * Row for the head person, kept outside the list and personRowMap. Its role id is passed to
     * the role dialogs.
     */
    private PersonListRow headPersonRow;
    private EditPersonView editPersonView;

    /**
     * Person being edited or getting a new avatar. It is set by createPerson and by the row
     * callbacks, and savePhoto and setPersonAvatar do nothing while it is null.
     */
    private Person editPerson;
    /**
     * Rows of non-head persons keyed by UUID string. fill() replaces the map, and addPerson,
     * updPerson and delPerson keep it in step with the list.
     */
    private Map<String, PersonListRow> personRowMap;

    /**
     * Forwards controller changes to addPerson, updPerson and delPerson. It is registered only
     * after fill() and removed on purge and in onDestroyView.
     */
    private ContentObserver<Person>  personContentObserver;

    private View photoLayout;
    private CropImageView cropImageView;

    /**
     * Measured size of cropImageView, read in onActivityResult after layout. It is the bound for
     * downsampling the gallery image.
     */
    private int targetW, targetH;

    /**
     * True while the edit overlay is open, restored from saved state and cleared in onEndClose. It
     * picks the toolbar config in cfgToolbarByFragment.
     */
    private boolean isEditMode = false;
    private boolean isSetupMode = false;
    /**
     * Set only when a gallery bitmap decoded to non-null. The save_photo button does nothing while
     * it is false.
     */
    private boolean canSavePhoto = false;

    private ToolbarConfig toolbarConfigDefault, toolbarConfigEdit, toolbarConfigPhoto;

    /**
     * Subscription to AppBus events, ended in onDestroyView.
     */
    Subscription appBusSubs;
    @Override
    protected String getFragmentName() {
        return "PersonsFragment";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onFragmentCreate(@Nullable Bundle savedInstanceState) {

        super.onFragmentCreate(savedInstanceState);

        controller = App.getInstance().getController();
        personModule = new PersonModule(controller);

        appPath = SystemParameters.get().getString("APP_PATH");

        // Each callback passes the new state only; onUpdate ignores personOld.
        personContentObserver = new ContentObserver<Person>() {

            @Override
            public void onInsert(Person person) {
                addPerson(person);
            }

            @Override
            public void onUpdate(Person personNew, Person personOld) {
                updPerson(personNew);
            }

            @Override
            public void onRemove(Person person) {
                delPerson(person);
            }
        };

        // One listener serves all three toolbar configs and dispatches on the action string. Back
        // comes from the list and edit configs, Cancel from the photo config's nav button, and
        // Save from the edit config.
        ToolbarListener  listener = (button) -> {
            switch (button.getAction()) {
                case "Public.ToolbarAction.Back": {
                    goBack();
                    break;
                }
                case "Public.ToolbarAction.Cancel": {
                    userCancelSetPhoto();
                    break;
                }
                case "Public.ToolbarAction.Save": {
                    editPersonView.save();
                    break;
                }
            }
        };

        toolbarConfigDefault = ToolbarConfigFactory.get(mContext, ToolbarStyle.DEFAULT);
        toolbarConfigDefault.setToolbarListener(listener);

        toolbarConfigEdit = ToolbarConfigFactory.get(mContext, ToolbarStyle.DEFAULT);
        toolbarConfigEdit.setNavButton(new ToolbarImageButton(mContext, "Public.ToolbarAction.Back", R.drawable.ic_btn_back_regular));
        toolbarConfigEdit.addLeftElement(new ToolbarText(mContext, mContext.getString(R.string.person_edit)));
        toolbarConfigEdit.addRightElement(new ToolbarImageButton(mContext, "Public.ToolbarAction.Save", R.drawable.ic_btn_complete_regular));
        toolbarConfigEdit.setToolbarListener(listener);

        toolbarConfigPhoto = ToolbarConfigFactory.get(mContext, ToolbarStyle.DEFAULT);
        toolbarConfigPhoto.setNavButton(new ToolbarImageButton(mContext, "Public.ToolbarAction.Cancel", R.drawable.ic_btn_back_regular));
        toolbarConfigPhoto.addLeftElement(new ToolbarText(mContext, mContext.getString(R.string.person_select_photo)));
        toolbarConfigPhoto.setToolbarListener(listener);

        // On a fresh start only the setup flag comes from the arguments. On restore, editPerson is
        // rebuilt from saved state. With the edit view open it gets every saved field even when
        // the id is null (a new person). With the view closed it keeps just the id, or becomes
        // null when no id was saved.
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                isSetupMode = getArguments().getBoolean(KEY_IS_SETUP_MODE, false);
            }
        } else {

            isSetupMode = savedInstanceState.getBoolean(KEY_IS_SETUP_MODE, false);
            isEditMode = savedInstanceState.getBoolean(KEY_EDIT_OPEN, false);

            editPerson = new Person();

            String personId = savedInstanceState.getString(KEY_PERSON_ID);
            editPerson.setId((personId == null) ? null : UUID.fromString(personId));

            if (isEditMode) {

                // getInt without a default yields 0 for a missing key; name, photo and sort1 have
                // explicit defaults.
                editPerson.setRoleId(savedInstanceState.getInt(KEY_PERSON_ROLE));
                editPerson.setName(savedInstanceState.getString(KEY_PERSON_NAME, ""));
                editPerson.setPersonColor(savedInstanceState.getInt(KEY_PERSON_COLOR));
                editPerson.setPersonPhoto(savedInstanceState.getString(KEY_PERSON_PHOTO, ""));
                editPerson.setSort1(savedInstanceState.getInt(KEY_PERSON_SORT1, 0));

            } else if (editPerson.getId() == null){
                editPerson = null;
            }
        }

        // Setup mode shows a plain image with no action instead of a Back button, so the list
        // toolbar has no navigation action.
        if (isSetupMode) {

            ToolbarImage cornerBtn = new ToolbarImage(mContext);
            cornerBtn.setImageResource(R.drawable.ic_personal_finance);

            toolbarConfigDefault.setNavButton(cornerBtn);

            String title = mContext.getString(R.string.settings_simple_set_person_list);

            toolbarConfigDefault.addLeftElement(new ToolbarText(mContext, title));

        } else {
            toolbarConfigDefault.setNavButton(new ToolbarImageButton(mContext, "Public.ToolbarAction.Back", R.drawable.ic_btn_back_regular));
            toolbarConfigDefault.addLeftElement(new ToolbarText(mContext, mContext.getString(R.string.person_list)));
        }
    }

    @Override
    protected void cfgToolbarByFragment(Toolbar toolbar, long duration) {
        // Picks the edit config when the fragment is restored with the edit overlay open,
        // otherwise the list config.
        toolbar.config(isEditMode ? toolbarConfigEdit : toolbarConfigDefault, duration);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_persons, null);

        headPersonRow = (PersonListRow) view.findViewById(R.id.person_head);
        // The head person cannot be deleted from its row.
        headPersonRow.hideDeleteBtn();
        headPersonRow.setListener(this);

        list = (LinearLayout) view.findViewById(R.id.persons_list);

        photoLayout = view.findViewById(R.id.photo_frame);
        cropImageView = (CropImageView) view.findViewById(R.id.cropImageView);

        editPersonView = (EditPersonView) view.findViewById(R.id.edit_frame);
        editPersonView.setController(controller);
        editPersonView.setListener(this);
        editPersonView.setCallback(this);

        // Restored edit state reopens the overlay with openForce instead of the animated open used
        // elsewhere.
        if (isEditMode) {
            editPersonView.setPerson(editPerson);
            editPersonView.openForce();
        }

        view.findViewById(R.id.add_person).setOnClickListener(this);

        Button saveBtn = (Button) view.findViewById(R.id.save_photo);
        saveBtn.setOnClickListener(this);

        Button nextBtn = (Button) view.findViewById(R.id.next);
        // Outside setup mode the Next button is hidden and gets no click listener.
        if (isSetupMode) {
            nextBtn.setOnClickListener(this);

        } else {
            nextBtn.setVisibility(View.GONE);
        }

        Typeface typeface = App.getRegularTypeface();

        saveBtn.setTypeface(typeface);
        nextBtn.setTypeface(typeface);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // Loads persons off the main thread and fills on the main thread. The observer is added
        // only after fill, so no insert or update arrives before personRowMap exists. The
        // LayoutTransition is set last so the initial rows are not animated.
        Subscription subs = personModule.getPersonFragmentModel()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<PersonFragmentModel>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(PersonFragmentModel personFragmentModel) {

                        fill(personFragmentModel);

                        controller.getPersonObserverPool().add(personContentObserver);
                        list.setLayoutTransition(new LayoutTransition());
                    }
                });
        rxSubscribe(subs);

        // Bus events are handled by onEventReceive for as long as the view exists.
        appBusSubs = AppBus.subscribe(busEvent -> onEventReceive(busEvent));
    }

    @Override
    public void onEventReceive(BusEvent event) {
        switch (event.getEvent()) {
            // Purge detaches the observer first, so removals during the purge do not touch rows.
            // Then the list, with transitions off, and the head row are cleared. personRowMap
            // keeps its entries until the next fill replaces it.
            case "StartSetup.PersonPurge": {
                if (getView() != null) {
                    controller.getPersonObserverPool().remove(personContentObserver);
                    list.setLayoutTransition(null);
                    list.removeAllViews();
                    headPersonRow.reset();
                }
                break;
            }
            // Reloads exactly as onViewCreated does. It relies on a preceding purge, because
            // fill() adds rows without removing old ones and the observer is added again.
            case "StartSetup.PersonConfigured": {
                if (getView() != null) {
                    list.setLayoutTransition(null);
                    Subscription subs = personModule.getPersonFragmentModel()
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new SuccessSubscriber<PersonFragmentModel>(OnErrorAction.Abort) {
                                @Override
                                public void onSuccess(PersonFragmentModel personFragmentModel) {

                                    fill(personFragmentModel);

                                    controller.getPersonObserverPool().add(personContentObserver);
                                    list.setLayoutTransition(new LayoutTransition());
                                }
                            });
                    rxSubscribe(subs);
                }
                break;
            }
        }
    }
    @Override
    public void onDestroyView() {
        // Both the bus subscription and the observer are released before the view goes, so neither
        // reaches views that no longer exist.
        appBusSubs.unsubscribe();
        controller.getPersonObserverPool().remove(personContentObserver);
        super.onDestroyView();
    }

    private void fill(PersonFragmentModel fragmentModel) {

        // A fresh map each time. Rows already in the list stay unless the caller cleared them.
        personRowMap = new HashMap<>();

        List<Person> personList = fragmentModel.getPersons();

        // Sorts the model's list in place by Person.orderBySort1 so rows are added in that order.
        // The head person goes to headPersonRow wherever it sorts.
        Collections.sort(personList, Person.orderBySort1);

        for (Person person : personList) {
            if (person.isHead()) {
                headPersonRow.setPerson(person);
            } else {
                addPerson(person);
            }
        }
    }

    /**
     * Builds a person from the role's id and colour, with the role's avatar as its icon, and opens
     * the edit overlay with the edit toolbar. Whether it is added or updated is decided later in
     * onSave by its id.
     */
    public void createPerson(PersonRole role) {

        editPerson = Person.create(role.getId(), role.getColor());
        editPerson.setPersonIcon(role.getAvatarId());
        editPersonView.setPerson(editPerson);
        editPersonView.open();

        cfgToolbar(toolbarConfigEdit, 300);
    }

    /**
     * Appends to the end of the list, so only fill gives sorted order; persons inserted later
     * through the observer land last. The person needs a non-null id for the map key.
     */
    private void addPerson(Person person) {

        PersonListRow row = new PersonListRow(mContext);
        row.setPerson(person);
        row.setListener(this);

        list.addView(row);

        personRowMap.put(person.getId().toString(), row);
    }

    private void updPerson(Person person) {

        // The head person is not in personRowMap, so it is routed to headPersonRow.
        if (person.isHead()) {
            headPersonRow.setPerson(person);
            headPersonRow.validate();

        } else {
            PersonListRow row = personRowMap.get(person.getId().toString());
            // Updates for unknown ids are ignored.
            if (row != null) {
                row.setPerson(person);
                row.validate();
            }
        }
    }

    private void delPerson(Person person) {

        // Only rows in personRowMap are removed; removing the head person or an unknown id changes
        // nothing.
        PersonListRow row = personRowMap.get(person.getId().toString());

        if (row != null) {

            list.removeView(row);
            personRowMap.remove(person.getId().toString());
        }
    }

    /**
     * The dialog takes its avatar choices from roleId, and both of its results act on editPerson.
     */
    private void updPersonAvatar(final Person person, int roleId) {

        SelectAvatarDialog dialog = new SelectAvatarDialog(mContext, roleId, new AvatarGridView.Callback() {

            @Override
            public void getFromGallery() {

                App.getInstance().sendUserActionLog(
                        "Список людей",
                        "Выбор фото",
                        "Из галереи",
                        ""
                );

                // Without read permission the gallery is opened from onRequestPermissionsResult
                // after the user grants it; otherwise it opens at once.
                if (ContextCompat.checkSelfPermission(getContext(), READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    requestPermissions(new String[]{READ_EXTERNAL_STORAGE}, READ_PERMISSION_GRANTED);

                } else {
                    getFromGalleryReq();
                }
            }

            @Override
            public void setAvatar(PersonAvatar avatar) {
                setPersonAvatar("icon://" + avatar.getId());
            }
        });
        dialog.show();
    }

    /**
     * Fades photoLayout to full alpha and launches the chooser when the fade ends. The layer is
     * only made visible in onActivityResult, when a picture is returned.
     */
    private void getFromGalleryReq() {

        ObjectAnimator anim = ObjectAnimator.ofFloat(photoLayout, View.ALPHA, 1f);
        anim.addListener(new OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(Intent.createChooser(photoPickerIntent, getActivity().getString(R.string.system_choose_src_photo)), SELECT_PHOTO);
            };
        });
        anim.setDuration(300);
        anim.start();
    }

    /**
     * Loads the picked image into the crop view. It reads the bounds first, swaps them for a
     * sideways orientation, downsamples to the crop view size, then rotates upright. Any failure
     * logs, clears canSavePhoto and closes the photo layer.
     */
    private void setPhotoFromGallery(Uri selectedImage) {

        try {
            Context context = getActivity();

            App.getInstance().sendUserActionLog(
                    "Список людей",
                    "Выбор фото",
                    "Из галереи",
                    selectedImage.getScheme()
            );

            InputStream is;

            // На случай, если в галереи есть ошибки "битые" ссылки, которые на самом деле не указывают на файлы
            try {
                is = context.getContentResolver().openInputStream(selectedImage);
                is.close();
            } catch (FileNotFoundException e) {
                // A missing file behind the gallery entry removes that entry from the content
                // provider. Decoding then continues with the reopen below.
                context.getContentResolver().delete(selectedImage, null, null);
            }

            BitmapFactory.Options opts;

            is = context.getContentResolver().openInputStream(selectedImage);
            opts = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels. It
            // consumes the stream, so the stream is closed and opened again for the real decode.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, opts);
            is.close();

            int photoW, photoH;
            int rotation = Utils.getImageOrientation(context, selectedImage);

            // For 90 or 270 degrees width and height swap, so the size check uses the upright
            // size. A 4000x3000 image at rotation 90 gives photoW 3000 and photoH 4000.
            if (rotation == 90 || rotation == 270) {
                photoH = opts.outWidth;
                photoW = opts.outHeight;

            } else {
                photoW = opts.outWidth;
                photoH = opts.outHeight;
            }

            is = context.getContentResolver().openInputStream(selectedImage);
            Bitmap b;
            if (photoW > targetW || photoH > targetH) {

                // Example with a crop view of 1000x800 and photoW 3000, photoH 4000: max(3.0, 5.0)
                // gives 5.0 and inSampleSize 5. The int cast truncates, so 2.9 becomes 2.
                float scaleFactor = Math.max((float)photoW/targetW, (float)photoH/targetH);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize =(int) scaleFactor;
                options.inPurgeable = true;

                b = BitmapFactory.decodeStream(is, null, options);

            } else {
                b = BitmapFactory.decodeStream(is);
            }
            is.close();

            // Rotates by the orientation angle with filtering and recycles the unrotated bitmap so
            // only the upright copy stays in memory.
            if (rotation > 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);

                Bitmap rotatedBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);

                b.recycle();
                b = rotatedBitmap;
            }

            // A null decode leaves saving disabled while the crop view still gets the null bitmap.
            canSavePhoto = (b != null) ? true : false;

            cropImageView.setImageBitmap(b);

            App.getInstance().sendUserActionLog(
                    "Список людей",
                    "Выбор фото",
                    "Из галереи",
                    "Успешно загружено"
            );

        } catch (Exception e) {

            App.getInstance().sendUserActionLog(
                    "Список людей",
                    "Выбор фото",
                    "Из галереи",
                    "Ошибка загрзки из галереи"
            );

            // Failure closes the photo layer and restores the list or edit toolbar via
            // userCancelSetPhoto.
            canSavePhoto = false;
            userCancelSetPhoto();
        }
    }

    private void savePhoto() {

        try {
            Bitmap  croppedImage = cropImageView.getCroppedImage();
            if (croppedImage != null) {

                // The crop view is cleared before writing, so a failed write still leaves it
                // empty.
                cropImageView.clearImage();

                File dir = new File(appPath);
                File file = new File(dir, String.format("img_%s.png", System.currentTimeMillis()));

                FileOutputStream fOut = new FileOutputStream(file);
                // extractThumbnail centre-crops and scales to 250x250 and, with
                // OPTIONS_RECYCLE_INPUT, recycles the full crop. PNG is lossless, so the quality
                // argument 100 is ignored.
                croppedImage = ThumbnailUtils.extractThumbnail(croppedImage, 250, 250, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                croppedImage.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.flush();
                fOut.close();

                String uri = "file://" + file.getAbsolutePath();

                // With the edit overlay open the URI only goes into the form and is stored when
                // the user saves. With it closed the photo is written straight to the controller
                // for editPerson's id.
                if (editPerson != null) {
                    if (editPersonView.isOpen()) {
                        editPersonView.setPhoto(uri);
                    } else {
                        controller.setPersonPhoto(editPerson.getId(), uri);
                    }
                }

                App.getInstance().sendUserActionLog(
                        "Список людей",
                        "Выбор фото",
                        "Из галереи",
                        "Фото установлено"
                );
            }

        } catch (Exception e) {

            App.getInstance().sendUserActionLog(
                    "Список людей",
                    "Выбор фото",
                    "Из галереи",
                    "Фото не установлено"
            );

            App.sendCrashReport(e, OnErrorAction.OnlyReport);
        }
    }

    /**
     * Same routing as the end of savePhoto: into the open form, or directly to the controller.
     * Nothing happens while editPerson is null.
     */
    private void setPersonAvatar(String uri) {
        if (editPerson != null) {
            if (editPersonView.isOpen()) {
                editPersonView.setPhoto(uri);
            } else {
                controller.setPersonPhoto(editPerson.getId(), uri);
            }
        }
    }

    /**
     * Fades the photo layer out and hides it at the end, so it stops taking touches. The toolbar
     * goes back to edit or list depending on whether the overlay is open.
     */
    private void userCancelSetPhoto() {

        ObjectAnimator anim = ObjectAnimator.ofFloat(photoLayout, View.ALPHA, 0f);
        anim.addListener(new OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                photoLayout.setVisibility(View.GONE);
            };
        });
        anim.setDuration(300);
        anim.start();

        cfgToolbar(editPersonView.isOpen() ? toolbarConfigEdit : toolbarConfigDefault, 300);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {

        switch (requestCode) {
            case READ_PERMISSION_GRANTED: {

                // A denial or an empty result leaves the gallery unopened, with no message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    getFromGalleryReq();

                }
            }
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, final Intent data) {
        switch (reqCode){
            case SELECT_PHOTO: {
                if (resultCode == Activity.RESULT_OK) {

                    // The layer becomes visible first so the crop view gets laid out. post() then
                    // runs after layout, so targetW and targetH are the measured size rather than
                    // 0.
                    photoLayout.setVisibility(View.VISIBLE);

                    cropImageView.post(() -> {

                        targetW = cropImageView.getWidth();
                        targetH = cropImageView.getHeight();

                        setPhotoFromGallery(data.getData());
                    });

                    cfgToolbar(toolbarConfigPhoto);

                } else {
                    // A cancelled pick restores the edit or list toolbar; the photo layer was
                    // never made visible.
                    cfgToolbar(editPersonView.isOpen() ? toolbarConfigEdit : toolbarConfigDefault);
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.next: {

                // Next walks every person on a new thread. Any person with a null or empty name
                // gets its role name and is updated through the controller, inside doOnNext on
                // that worker thread. Account setup starts only in onCompleted, after all names
                // are filled.
                Subscription subs = controller.getPersons()
                        .subscribeOn(Schedulers.newThread())
                        .doOnNext(person -> {
                            if (Utils.isNull(person.getName()) || person.getName().equals("")) {
                                person.setName(PersonRole.getRoleName(mContext, person.getRoleId()));
                                controller.updPerson(person);
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SimpleSubscriber<Person>(OnErrorAction.Abort) {
                            @Override
                            public void onCompleted() {
                                startCfgPersonAccounts("Автозаполнение имен людей без запроса");
                            }

                            @Override
                            public void onNext(Person person) {

                            }
                        });
                rxSubscribe(subs);

                break;
            }

            case R.id.add_person: {

                Person headPerson = headPersonRow.getPerson();

                // -1 is passed when there is no head person yet.
                int roleId = headPerson != null ? headPerson.getRoleId() : -1;

                PersonRoleListDialog dialog = new PersonRoleListDialog(mContext, roleId, personRole -> {
                    createPerson(personRole);

                    App.getInstance().sendUserActionLog(
                            "PersonFragment",
                            "onClick",
                            "Добавить",
                            "Новый человек"
                    );
                });
                dialog.show();
                break;
            }

            case R.id.save_photo: {

                // Hides the layer and saves only after the fade ends, so savePhoto runs with the
                // photo layer gone. The toolbar change starts at the same time.
                if (canSavePhoto) {

                    ObjectAnimator anim = ObjectAnimator.ofFloat(photoLayout, View.ALPHA, 0f);
                    anim.setDuration(300);
                    anim.addListener(new OnAnimationEndListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            photoLayout.setVisibility(View.GONE);
                            savePhoto();
                        }
                    });
                    anim.start();

                    cfgToolbar(editPersonView.isOpen() ? toolbarConfigEdit : toolbarConfigDefault, 300);
                }

                break;
            }
        }
    }

    /**
     * Runs ConfigBudgetPlugin.cfgPersonAccounts for the current persons and logs the step with the
     * given message.
     */
    private void startCfgPersonAccounts(@NonNull String msg) {

        ConfigBudgetPlugin plugin = new ConfigBudgetPlugin(controller);
        plugin.cfgPersonAccounts();

        App.getInstance().sendUserActionLog(
                "SetupPersonFragment",
                "onClick",
                "next",
                "Переход в счета. " + msg
        );
    }

    private void reqMthIncomeDialog(@NonNull String msg) {
        AppBus.send(BusEvent.obtain("StartSetup.ReqMonthIncome"));

        App.getInstance().sendUserActionLog(
                "SetupPersonFragment",
                "onClick",
                "reqMthIncomeDialog",
                msg
        );
    }

    /**
     * Back closes the innermost layer first: the photo layer, then the edit overlay, otherwise the
     * fragment exits. In setup mode with both closed it returns false, leaving the press to the
     * caller.
     */
    @Override
    public boolean goBack() {

        boolean hasChanged;

        if (photoLayout.getVisibility() == View.VISIBLE) {
            userCancelSetPhoto();
            hasChanged = true;
        } else if (editPersonView.isOpen()) {
            editPersonView.discard();
            hasChanged = true;
        } else if (isSetupMode) {
            hasChanged = false;
        } else {
            hasChanged = true;
            exit();
        }

        return hasChanged;
    }

    @Override
    public void onStartOpen(FragmentView view, long duration) {

    }

    @Override
    public void onEndOpen(FragmentView view) {

    }

    @Override
    public void onStartClose(FragmentView view, long duration) {
        // The list toolbar starts changing together with the overlay's closing animation and uses
        // its duration.
        cfgToolbar(toolbarConfigDefault, duration);
    }

    @Override
    public void onEndClose(FragmentView view) {
        // Clearing the flag here keeps a saved state from reopening the overlay, and the keyboard
        // is hidden using the closed view's window token.
        isEditMode = false;

        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onPersonViewPressed(PersonListRow personListRow) {

        // Edits the row's own Person object; onSave then updates it by its id.
        editPerson = personListRow.getPerson();

        editPersonView.setPerson(editPerson);
        editPersonView.open();

        cfgToolbar(toolbarConfigEdit, 300);
    }

    @Override
    public void onPhotoPressed(PersonListRow personListRow) {
        // Sets editPerson first so the chosen avatar or photo is written for this row's person.
        editPerson = personListRow.getPerson();
        updPersonAvatar(editPerson, editPerson.getRoleId());
    }

    @Override
    public void onPersonViewDelBtnPressed(PersonListRow personListRow) {

        final Person person = personListRow.getPerson();
        // An empty name falls back to the role name in the confirm text.
        String name = person.getName().equals("") ? PersonRole.getRoleName(getContext(), person.getRoleId()) : person.getName();

        // Setup mode only offers full deletion through delPersonWhenSetup. Otherwise the user
        // chooses a hard delete or a soft one that hides the person. Rows change through the
        // observer, not here.
        if (isSetupMode) {
            new DeleteDialog<Person>(
                    mContext,
                    mContext.getString(R.string.dialog_delete_person_string, name),
                    person,
                    callbackObject -> controller.delPersonWhenSetup(callbackObject.getId()))
                    .show();
        } else {
            new DeleteOrHideItemDialog<Person>(
                    mContext,
                    mContext.getString(R.string.dialog_delete_person_string, name),
                    person,
                    new DeleteOrHideItemDialog.Listener<Person>() {
                        @Override
                        public void onDelete(Person callbackObject) {
                            controller.delPersonHard(callbackObject.getId());
                        }

                        @Override
                        public void onHide(Person callbackObject) {
                            controller.delPersonSoft(callbackObject.getId());
                        }
                    }).show();
        }
    }

    @Override
    public void onPersonViewRestoreBtnPressed(PersonListRow personListRow) {

        final Person person = personListRow.getPerson();

        // Confirms and then marks the person unhidden through the controller; unlike the delete
        // dialog, the message uses the raw name.
        new RestoreDialog<Person>(
                mContext,
                mContext.getString(R.string.dialog_restore_person_string, person.getName()),
                person,
                new RestoreDialog.Listener<Person>() {
                    @Override
                    public void onRestore(Person callbackObject) {
                        controller.setPersonUnhidden(callbackObject.getId());
                    }
                }).show();
    }

    /**
     * Photo tap from the edit overlay. editPerson is already the edited person, so the result goes
     * into the open form.
     */
    @Override
    public void onPhotoPressed(Person person, int roleId) {
        updPersonAvatar(person, roleId);
    }

    @Override
    public void onSave(Person person) {
        // A null id means a new person, which is added; otherwise it is updated. Rows follow
        // through personContentObserver.
        if (person.getId() == null) {
            controller.addPerson(person);

        } else {
            controller.updPerson(person);
        }
    }

    @Override
    public void onRolePressed(EditPersonView view, Person person) {
        // The role picker opens only for role ids of 10 and above; below that the tap does
        // nothing. The head person's role id goes to the dialog, and the choice goes into the
        // form.
        if (person.getRoleId() >= 10) {
            new PersonRoleListDialog(mContext, headPersonRow.getPerson().getRoleId(), personRole -> view.setPersonRole(personRole)).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_IS_SETUP_MODE, isSetupMode);

        // Stores the id whenever a person is being edited. The full fields are stored only while
        // the overlay is open, with KEY_EDIT_OPEN that onFragmentCreate checks before reading
        // them.
        if (editPerson != null) {

            UUID personId = editPerson.getId();
            outState.putString(KEY_PERSON_ID, (personId != null) ? personId.toString() : null);

            if (editPersonView.isOpen()) {

                outState.putBoolean(KEY_EDIT_OPEN, true);

                outState.putInt(KEY_PERSON_ROLE, editPerson.getRoleId());
                outState.putString(KEY_PERSON_NAME, editPerson.getName());
                outState.putInt(KEY_PERSON_COLOR, editPerson.getPersonColor());
                outState.putString(KEY_PERSON_PHOTO, editPerson.getPhotoUri());
                outState.putInt(KEY_PERSON_SORT1, editPerson.getSort1());
            }
        }
    }
}
