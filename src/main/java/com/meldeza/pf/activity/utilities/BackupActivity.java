/*
 * Lists the backup archives kept for the signed-in Google account and lets the user create,
 * restore and delete them, and turn a repeating auto-backup alarm on or off. onCreate sets up the
 * views and toolbar, then tries a silent sign-in; if that fails it opens the interactive sign-in,
 * whose result returns through onActivityResult. Both paths end in onSuccess, which builds
 * backupHelper and loads the list, so until then backupHelper is null and backUpFiles and
 * refreshListDo do nothing. Each operation disables the create button while it runs and enables it
 * again on success or error. A successful restore resets the app and starts over at
 * InitializeActivity.
 */
package com.meldeza.pf.activity.utilities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.meldeza.common.Utils;
import com.meldeza.common.ui.UI;
import com.meldeza.common.ui.widgetsex.toolbar.Toolbar;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfig;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfigFactory;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarImageButton;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarStyle;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarText;
import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.activity.InitializeActivity;
import com.meldeza.pf.activity.abs.ActivityEx;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.SettingsModule;
import com.meldeza.pf.dialogs.manage.DeleteDialog;
import com.meldeza.pf.dialogs.utils.RestoreArchiveDialog;
import com.meldeza.pf.recivers.alarms.BackupAlarmReceiver;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.adapters.BackupListAdapter;
import com.meldeza.pf.utils.backup.BackupHelper;
import com.meldeza.pf.utils.backup.BackupHelper.BackupItem;
import com.meldeza.pf.utils.backup.RemoteBackupHelper;

import java.util.List;

import rx.Single;
import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;

public class BackupActivity extends ActivityEx
		implements OnSuccessListener<GoogleSignInAccount>, BackupListAdapter.Callback {

	/**
	 * Key used both for the launching intent's extra and for saved instance state, so one value
	 * selects the screen mode in either case.
	 */
	public static final String BACKUP_ACTIVITY_TYPE = "BackupActivityType";
	/**
	 * Request code for the interactive sign-in intent; onActivityResult ignores any other code.
	 */
	private static final int REQUEST_CODE_SIGN_IN = 1000;

	private String TAG = "BackupActivity";

	private BackupActivity me;
	private MainContentController controller;
	private SettingsModule settingsModule;
	private int type;
	private BackupListAdapter listAdapter;
	private Switch swAutoBackup;
	private Button btnCreateArchive;
	/**
	 * Set only while backUpFiles runs; row clicks and long clicks are ignored while it is true.
	 */
	private boolean inUpdateProcess = false;
	/**
	 * Null until a sign-in yields an account with an email, and stays null if the account has
	 * none.
	 */
	private BackupHelper backupHelper;
	private GoogleSignInClient signInClient;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;
		controller = App.getInstance().getController();
		settingsModule = new SettingsModule(controller);
		setContentView(R.layout.activity_utils_backup);

		// Must run before onViewCreated, because it assigns swAutoBackup, which onViewCreated
		// uses.
		onViewCreate(savedInstanceState);

		ToolbarConfig config = ToolbarConfigFactory.get(this, ToolbarStyle.DEFAULT);
		config.setNavButton(new ToolbarImageButton(this, "Public.ToolbarAction.Back",
				R.drawable.ic_btn_back_regular));
		config.addLeftElement(new ToolbarText(me, me.getString(R.string.db_backup)));
		config.setToolbarListener((action) -> {
			switch (action.getAction()) {
			case "Public.ToolbarAction.Back":
				onBackPressed();
				return;
			default:
				return;
			}
		});
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setWindow(getWindow());
		toolbar.setTypeface(App.getMediumTypeface());
		toolbar.config(config);

		onViewCreated(savedInstanceState);

		signInClient = GoogleSignIn.getClient(this,
				new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
						.requestEmail().build());
		// On failure the error is only reported and the interactive sign-in screen is shown
		// instead; its result is handled in onActivityResult.
		signInClient.silentSignIn().addOnSuccessListener(this).addOnFailureListener((e) -> {
			App.sendCrashReport(e, OnErrorAction.OnlyReport);
			startActivityForResult(signInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the mode across recreation; onViewCreate reads saved state before the intent
		// extra.
		outState.putInt(BACKUP_ACTIVITY_TYPE, type);
	}

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so that the closing animation replaces the default transition.
		this.overridePendingTransition(
				R.anim.on_top_activity_close_enter,
				R.anim.on_top_activity_close_exit);
	}

	private void onViewCreate(Bundle savedInstanceState) {
		RecyclerView list = (RecyclerView) findViewById(R.id.list);
		swAutoBackup = (Switch) findViewById(R.id.sw_auto_backup);

		listAdapter = new BackupListAdapter(me);
		list.setLayoutManager(new LinearLayoutManager(me));
		list.setAdapter(listAdapter);

		btnCreateArchive = (Button) findViewById(R.id.btn_create);
		btnCreateArchive.setOnClickListener((view) -> UI.btnClick(this::backUpFiles));

		Typeface font = App.getRegularTypeface();
		btnCreateArchive.setTypeface(font);
		Utils.setTypeface(me, R.id.label1, font);

		// Saved state wins over the intent extra, and both default to 0. A launch with extra 1
		// hides the create button and the auto-backup row, and after rotation the saved 1 keeps
		// them hidden.
		type = savedInstanceState != null ? savedInstanceState.getInt(BACKUP_ACTIVITY_TYPE, 0)
				: getIntent().getIntExtra(BACKUP_ACTIVITY_TYPE, 0);
		if (type != 0) {
			btnCreateArchive.setVisibility(View.GONE);
			findViewById(R.id.backup_auto_layout).setVisibility(View.GONE);
		}
	}

	private void onViewCreated(Bundle savedInstanceState) {

		// The initial state is set before the listener is attached, so showing the stored setting
		// does not schedule or cancel an alarm.
		swAutoBackup.setChecked(settingsModule.isAutoBackupEnabled());
		swAutoBackup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AlarmManager am = (AlarmManager) me.getSystemService(ALARM_SERVICE);

				// When no AlarmManager is returned, the toggle changes neither the alarm nor the
				// settings.
				if (am != null) {
					Intent intent = new Intent(me, BackupAlarmReceiver.class);
					intent.setAction("com.meldeza.BACKUP_START");

					// Enabling and disabling build the same intent with request code 0, so the
					// PendingIntent made when switching off matches the alarm set when switching
					// on; FLAG_CANCEL_CURRENT replaces any existing one.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(me, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

					if (isChecked) {
						long startTime = SettingsModule.getAutoBackupTime().getTimeInMillis();
						long repeatingTime = SettingsModule.getAutoBackupRepeat();
						// RTC_WAKEUP fires at the wall-clock start time even if the device sleeps,
						// then repeats every repeatingTime milliseconds; both values are then
						// stored through settingsModule.
						am.setRepeating(AlarmManager.RTC_WAKEUP, startTime, repeatingTime, pendingIntent);
						settingsModule.setAutoBackupEnable(startTime, repeatingTime);
					} else {
						am.cancel(pendingIntent);
						pendingIntent.cancel();
						settingsModule.setAutoBackupDisable();
					}
				}
			}
		});
	}

	@Override
	public void onSuccess(GoogleSignInAccount googleAccount) {
		// An account without an email is ignored, so backupHelper stays null and the list is not
		// loaded.
		if (googleAccount.getEmail() == null) {
			return;
		}

		Log.d(TAG, "Signed in as " + googleAccount.getEmail());
		swAutoBackup.setEnabled(true);
		backupHelper = new RemoteBackupHelper(googleAccount.getEmail());
		refreshListDo();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_SIGN_IN) {
			// A cancelled or empty result is ignored, so the screen remains without a helper.
			if (resultCode == RESULT_OK && data != null) {
				GoogleSignIn.getSignedInAccountFromIntent(data)
						.addOnSuccessListener(this)
						.addOnFailureListener((e) -> {
							Log.e(TAG, "Unable to sign in.", e);
							App.sendCrashReport(e, OnErrorAction.OnlyReport);
						});
			}
		}
	}

	@Override
	public void onRowClick(BackupItem backupItem) {

		if (inUpdateProcess) {
			return;
		}

		// The dialog receives restoreFromArchiveDo as its callback.
		new RestoreArchiveDialog(me, backupItem, this::restoreFromArchiveDo).show();
	}

	@Override
	public void onRowLongClick(BackupItem backupItem) {

		if (inUpdateProcess) {
			return;
		}
		String messageText = me.getString(R.string.dialog_delete_backup, backupItem.getName());
		// The message is formatted with the archive's name; deleteFileDo is the callback.
		new DeleteDialog<>(me, messageText, backupItem, this::deleteFileDo).show();
	}

	private void refreshListDo() {
		// The button stays disabled while the list loads; with no helper it is not enabled again
		// here.
		btnCreateArchive.setEnabled(false);
		if (backupHelper != null) {
			rxSubscribe(backupHelper
					.getFiles()
					.toList()
					.toSingle()
					.doOnError((e) -> {
						// This handler runs before observeOn, on the thread that delivers the
						// error. Signing out makes the next silentSignIn fail, which falls back to
						// the interactive sign-in.
						if (e instanceof UserRecoverableAuthIOException) {
							signInClient.signOut();
						}
					})
					.observeOn(AndroidSchedulers.mainThread())
					.doOnError((e) -> btnCreateArchive.setEnabled(true))
					.subscribe(new SuccessSubscriber<List<BackupItem>>(OnErrorAction.OnlyReport) {
						@Override
						public void onSuccess(List<BackupItem> backupItems) {
							// getFiles emits archives one at a time; toList gathers them so the
							// adapter gets the whole list at once.
							listAdapter.setItems(backupItems);
							btnCreateArchive.setEnabled(true);
						}
					}));
		}
	}

	private void deleteFileDo(BackupItem backupItem) {
		// After the delete succeeds the list is fetched again, so the adapter shows the state
		// after removal.
		btnCreateArchive.setEnabled(false);

		rxSubscribe(
				backupHelper.delete(backupItem)
						.flatMapObservable((result) -> backupHelper.getFiles())
						.toList()
						.toSingle()
						.observeOn(AndroidSchedulers.mainThread())
						.doOnError((e) -> btnCreateArchive.setEnabled(true))
						.subscribe(new SuccessSubscriber<List<BackupItem>>(OnErrorAction.OnlyReport) {
							@Override
							public void onSuccess(List<BackupItem> backupItems) {
								listAdapter.setItems(backupItems);
								btnCreateArchive.setEnabled(true);
							}
						}));
	}

	private void backUpFiles() {
		if (backupHelper != null) {
			rxSubscribe(
					Single.just(1)
							.flatMap((r) -> {
								// These steps run inside flatMap, so they take effect only when
								// the chain is subscribed, on the subscribing thread.
								btnCreateArchive.setEnabled(false);
								inUpdateProcess = true;
								return backupHelper.backup(false);
							})
							.flatMapObservable((result) -> backupHelper.getFiles())
							.toList()
							.toSingle()
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(new SingleSubscriber<List<BackupItem>>() {
								@Override
								public void onSuccess(List<BackupItem> backupItems) {
									listAdapter.setItems(backupItems);
									btnCreateArchive.setEnabled(true);
									// Clearing the flag lets row clicks open dialogs again.
									inUpdateProcess = false;
								}

								@Override
								public void onError(Throwable e) {
									// The fixed text is used only when the exception has no
									// message.
									App.SystemErr(Utils.ifNull(e.getMessage(), "Ошибка создания архива"));
									App.sendCrashReport(e, OnErrorAction.OnlyReport);
									Toast.makeText(me, me.getString(R.string.system_cant_create_archive), Toast.LENGTH_SHORT).show();
									btnCreateArchive.setEnabled(true);
									inUpdateProcess = false;
								}
							}));
		}
	}

	private void restoreFromArchiveDo(BackupItem backupItem) {
		// Once the restore starts, the button is enabled again only on error; on success the
		// screen is replaced.
		btnCreateArchive.setEnabled(false);
		rxSubscribe(
				backupHelper.restore(backupItem)
						.observeOn(AndroidSchedulers.mainThread())
						.doOnError((e) -> {
							// Runs on the main thread because of the preceding observeOn; the
							// SuccessSubscriber then receives the same error and reports it.
							App.SystemErr(Utils.ifNull(e.getMessage(), "Ошибка восстановления из архива"));
							Toast.makeText(me, me.getString(R.string.system_cant_restore_from_archive), Toast.LENGTH_SHORT).show();
							inUpdateProcess = false;
							btnCreateArchive.setEnabled(true);
						})
						.subscribe(new SuccessSubscriber<Boolean>(OnErrorAction.OnlyReport) {
							@Override
							public void onSuccess(Boolean aBoolean) {
								restart();
							}
						}));
	}

	private void restart() {
		// App state is reset, this screen finished, and InitializeActivity started with no
		// transition animation.
		App.getInstance().reset();
		me.finish();
		startActivity(new Intent(me, InitializeActivity.class));
		overridePendingTransition(R.anim.default_no_anim, R.anim.default_no_anim);
	}

}
