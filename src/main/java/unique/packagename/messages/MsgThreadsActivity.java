/*
 * Shows the list of message threads and keeps it current. onResume registers for repository and
 * presence events and starts a ThreadsLoader thread. That thread fetches the threads for each id
 * in getTypeIds, tags each with its contact, and posts the result to handler, which fills
 * threadsList and swaps between the list and the empty section. A repository change reloads only
 * its type through a MessagesLoader. Starting a loader detaches the handler from the previous one,
 * and onDestroy detaches both, so only the newest result reaches the views. A long press opens a
 * context menu that depends on the thread's type.
 */
package unique.packagename.messages;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.messages.MessageStore;
import com.jalvatra.messages.MessagesThread;
import com.jalvatra.sip.PresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.LogFacade;

import java.util.Vector;

import unique.packagename.BaseActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactDetails;
import unique.packagename.contacts.XmppContactActivity;
import unique.packagename.contacts.add.AddHandler;
import unique.packagename.contacts.add.AddHandlerFactory;
import unique.packagename.messages.widget.MessageThreadsList;
import unique.packagename.service.xmpp.ContactProvider;
import unique.packagename.service.xmpp.XmppContact;
import unique.packagename.service.xmpp.XmppException;
import unique.packagename.sip.SipContactsSynchronizationManager;
import unique.packagename.util.BitmapCallbacks;

/**
 * Activity showing the list of message threads.
 *
 * It loads all threads from the repository and shows them in a
 * MessageThreadsList.
 */
public class MsgThreadsActivity extends BaseActivity implements View.OnClickListener,
		MessageStore.MessageListener {

	/**
	 * ADD_XMPP_CONTACT and ADD_TO_PHONEBOOK are context menu item ids, beside Menu.NONE for call
	 * and Menu.NONE + 1 for delete. PICK_CONTACT is a request code for onActivityResult, so it may
	 * equal the delete id (both 1) without conflict.
	 */
	private final static int ADD_XMPP_CONTACT = 2;
	private final static int ADD_TO_PHONEBOOK = 3;
	private final static int PICK_CONTACT = 1;

	private ImageButton newMessageButton;
	private LinearLayout emptySection;
	private TextView emptyMessageText;
	private MessageThreadsList threadsList;
	private MessageStore messagesRepository;
	private ContactProvider.ContactObserver xmppListener = new XmppEventListener();
	private AddHandler contactPicker;

	/**
	 * Static, so it tracks the resume state of whichever instance last passed through onResume or
	 * onPause.
	 */
	private static boolean resumed;

	private PresenceManager.PresenceListener sipListener = new SipEventListener();

	/**
	 * Filled lazily by getTypeIds and shared by all ThreadsLoader runs.
	 */
	private static int[] typeIds;

	/**
	 * Created with the no-argument Handler constructor while the activity is being instantiated,
	 * so it runs on the UI thread. The loader threads send results here instead of touching views
	 * themselves.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case ThreadsLoader.MSG_THREADS_OF_TYPE:
				handleSingleType(msg);
				break;

			case ThreadsLoader.MSG_REFRESH:
				threadsList.refresh();
				break;

			case ThreadsLoader.MSG_ALL_THREADS:
				handleAllTypes(msg);
				break;

			default:
				break;
			}
		}

		// msg.arg1 carries the type and msg.obj the threads, which may be null when the store
		// returns nothing for that type. The empty message appears only when no type in the list
		// has any thread left.
		private void handleSingleType(android.os.Message msg) {
			int type = msg.arg1;
			Vector<MessagesThread> threads = (Vector<MessagesThread>) msg.obj;
			threadsList.setThreads(type, threads);

			int count = threadsList.getThreadCount();
			if (count == 0) {
				showEmptyResId(R.string.messages_empty_list);
			} else {
				showEmptyText(null);
			}
		}

		// Replaces every type present in the loaded SparseArray, then decides between the list and
		// the empty text on the combined count.
		private void handleAllTypes(android.os.Message msg) {
			SparseArray<Vector<MessagesThread>> threadsOfTypes = (SparseArray<Vector<MessagesThread>>) msg.obj;

			for (int j = 0; j < threadsOfTypes.size(); j++) {
				int type = threadsOfTypes.keyAt(j);
				threadsList.setThreads(type, threadsOfTypes.get(type));
			}

			int count = threadsList.getThreadCount();
			if (count == 0) {
				showEmptyResId(R.string.messages_empty_list);
			} else {
				showEmptyText(null);
			}
		}
	};

	/**
	 * Only the most recently started loader of each kind keeps a handler; any replaced loader
	 * still runs, but its result is dropped.
	 */
	private MessagesLoader messagesLoader;
	private ThreadsLoader threadsLoader;
	/**
	 * Kept as a field so onDestroy can cancel the same instance that was given to threadsList.
	 */
	private final ThreadImageCallback threadImageCallback = new ThreadImageCallback();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages_threads);

		emptyMessageText = (TextView) findViewById(R.id.messages_message);
		emptySection = (LinearLayout) findViewById(R.id.messages_threads_empty_section);
		emptySection.setOnClickListener(this);

		newMessageButton = (ImageButton) findViewById(R.id.btn_messages_new);
		newMessageButton.setOnClickListener(this);

		threadsList = (MessageThreadsList) findViewById(R.id.messages_threads_list);
		threadsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				MessagesThread thread = threadsList.getThread(position);
				openThread(thread);
			}
		});

		threadsList.setImageReadyCallback(threadImageCallback);

		// Listener registration waits until onResume, so changes are received only while the
		// activity is resumed.
		messagesRepository = VippieApplication.getMessageStore();

		// A long press then builds its menu in onCreateContextMenu and is handled in
		// onMenuItemSelected.
		registerForContextMenu(threadsList);
	}

	/*
	 * (non-Javadoc)
	 * @see unique.packagename.BaseActivity#onResume()
	 */
	@Override
	protected void onResume() {
		// Registering here and reloading everything catches up on any change made while the
		// activity was paused.
		super.onResume();

		messagesRepository.addMessageListener(this);
		VippieApplication.getSipManager().getPresenceManager().addListener(sipListener);
		reloadAllThreads(true);
		resumed = true;
	}

	/*
	 * (non-Javadoc)
	 * @see unique.packagename.BaseActivity#onPause()
	 */
	@Override
	protected void onPause() {
		// Removed before super.onPause, so no repository or presence event starts a reload while
		// the activity is not visible.
		messagesRepository.removeMessageListener(this);
		VippieApplication.getSipManager().getPresenceManager().removeListener(sipListener);
		super.onPause();

		resumed = false;
	}

	/**
	 * @return true if this Activity is resumed
	 */
	public static boolean isForeground() {
		return resumed;
	}

	/*
	 * (non-Javadoc)
	 * @see unique.packagename.BaseActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Cancels image callbacks and clears the loaders' handlers before super.onDestroy, so
		// background results arriving later send nothing.
		threadImageCallback.cancel();

		unregisterForContextMenu(threadsList);
		threadsList = null;

		if (messagesLoader != null) {
			messagesLoader.setHandler(null);
		}
		messagesLoader = null;

		if (threadsLoader != null) {
			threadsLoader.setHandler(null);
		}
		threadsLoader = null;

		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and consumes the key. The call key is consumed and does
		// nothing.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;

		case KeyEvent.KEYCODE_CALL:		
			return true;

		}

		return super.onKeyDown(keyCode, event);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back returns false on release; its action already happened in onKeyDown.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:			
			return false;
		}

		return super.onKeyUp(keyCode, event);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only adapter views give AdapterContextMenuInfo; any other menu info is logged and no
		// menu is built.
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			LogFacade.error(e);
			return;
		}

		MessagesThread thread = (MessagesThread) threadsList.getAdapter()
				.getItem(info.position);

		String address = VippieApplication.formatDisplayName(thread.getAddress());
		menu.setHeaderTitle(address);

		// Type 0 threads get call, delete and possibly add-to-phonebook. Type 1 threads get delete
		// and possibly add-contact. Other types get only the header.
		switch (thread.getType()) {
		case 0:
			addSipThreadMenu(menu, thread);
			break;
		case 1:
			addXmppThreadMenu(menu, thread);
			break;
		}
	}

	private void addSipThreadMenu(ContextMenu menu, MessagesThread thread) {
		menu.add(0, Menu.NONE, 0, R.string.menu_call);
		menu.add(0, Menu.NONE + 1, 0, R.string.menu_delete);

		// The phonebook entry is offered only when the name resolved for the address equals the
		// default contact name.
		String nameDefault = getString(R.string.contact_name_default);
		String name = VippieApplication.getDisplayName(
				VippieApplication.getContactsManager().getContactByNumber(thread.getAddress(), true),
				getString(R.string.contact_name_default));
		if (nameDefault.equals(name)) {
			menu.add(0, ADD_TO_PHONEBOOK, 0, R.string.menu_add_to_phonebook);
		}
	}

	/**
	 * An XMPP contact is offered for adding only when the contact provider does not find the
	 * address. If the lookup throws, it is logged and only delete is shown.
	 */
	private void addXmppThreadMenu(ContextMenu menu, MessagesThread thread) {
		String address = thread.getAddress();
		try {
			XmppContact contact = VippieApplication.getXmppManager().getContactProvider()
					.findContact(address);
			if (contact == null) {
				menu.add(0, ADD_XMPP_CONTACT, 0, R.string.menu_add_xmpp_contact);
			}
		} catch (Exception e1) {
			LogFacade.warning(e1);
		}

		menu.add(0, Menu.NONE + 1, 0, R.string.menu_delete);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onMenuItemSelected(int, android.view.MenuItem)  
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Menu info is null for items that did not come from the thread list's context menu; those
		// go to the default handling.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		if (info == null) {
			return super.onMenuItemSelected(featureId, item);
		}

		MessagesThread thread = (MessagesThread) threadsList.getAdapter()
				.getItem(info.position);

		switch (item.getItemId()) {
		case Menu.NONE:
			LogFacade.debug("MessagesActivity: ContextMenu: Call");
			startCall(thread);
			return true;

		case (Menu.NONE + 1):
			LogFacade.debug("MessagesActivity: ContextMenu: Delete");
			deleteThread(thread);
			return true;

		case ADD_XMPP_CONTACT:
			inviteThreadContact(thread);
			return true;

		case ADD_TO_PHONEBOOK:
			addToPhonebook(thread);
			return true;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	private void inviteThreadContact(MessagesThread thread) {
		openXmppContactActivity(thread.getAddress());
	}

	/**
	 * The request code 101 goes both into the intent and to startActivityForResult;
	 * onActivityResult handles 101 by adding the returned contact.
	 */
	private void openXmppContactActivity(String address) {
		Intent intent = new Intent(this, XmppContactActivity.class);
		XmppContactActivity.putRequestCode(intent, 101);
		if (address != null) {
			intent.putExtra("jid", address);
		}

		startActivityForResult(intent, 101);
	}

	/**
	 * The login comes from the thread's last message. A null address or an empty login aborts the
	 * call, and a login starting with "int" takes the GSM call path.
	 */
	private void startCall(MessagesThread thread) {
		String address = thread.getAddress();
		String login = thread.getLastMessage().getLogin();
		if (address == null || "".equals(login)) {
			return;
		}

		SipUri uri = SipUri.create(login, "", address, "");
		if (login.startsWith("int")) {
			VippieApplication.makeGsmCall(this, uri);
		} else {
			VippieApplication.makeCall(this, uri, 1);
		}

		uri.recycle();
	}

	/**
	 * In MessagesRepository, updateThread removes the thread and reports a repository change,
	 * which reaches onMessageRepositoryChanged and reloads that type. Exceptions are only logged.
	 */
	private void deleteThread(MessagesThread thread) {
		try {
			if (thread != null) {
				VippieApplication.getMessageStore().updateThread(thread.getType(), thread);
			}
		} catch (Exception e) {
			LogFacade.error(e);
		}
	}

	/**
	 * With showLoader the type's threads are cleared and the loading text is shown until the
	 * loader's result arrives. Without it the old list stays visible until then.
	 */
	private void reloadThreads(int type, boolean showLoader) {
		if (showLoader) {
			threadsList.setThreads(type, null);
			emptyMessageText.setText(R.string.msg_loading);

			setEmptySectionVisibility(View.VISIBLE);
		}

		startMessagesLoader(type);
	}

	/**
	 * Synchronized so two callers cannot both replace messagesLoader at once; the previous loader
	 * loses its handler before the new one starts.
	 */
	private synchronized void startMessagesLoader(int type) {
		if (messagesLoader != null) {
			messagesLoader.setHandler(null);
		}

		messagesLoader = new MessagesLoader(type);
		messagesLoader.setHandler(handler);
		messagesLoader.start();
	}

	/**
	 * Loads the threads of one type off the UI thread and sends them as MSG_THREADS_OF_TYPE, with
	 * the type in arg1.
	 */
	private static class MessagesLoader extends Thread {

		private int type;
		private Handler handler;

		public MessagesLoader(int type) {
			this.type = type;
		}

		public void setHandler(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			int type = this.type;
			Vector<MessagesThread> threads = VippieApplication.getMessageStore().getThreads(type);

			if (threads != null) {
				for (MessagesThread t : threads) {
					t.setTag(VippieApplication.getContactsManager().getContactByNumber(t.getAddress(), true));
				}
			}

			// Reads the field once into a local, so a setHandler(null) after the null check cannot
			// make sendMessage fail.
			Handler handler = this.handler;
			if (handler != null) {
				handler.sendMessage(handler.obtainMessage(ThreadsLoader.MSG_THREADS_OF_TYPE, type, 0, threads));
			}
		}
	}

	/**
	 * A new int array holds zeros, so the single entry is 0 and ThreadsLoader loads type 0 threads
	 * only.
	 */
	private static int[] getTypeIds() {
		if (typeIds == null) {
			typeIds = new int[1];
		}

		return typeIds;
	}

	/**
	 * reset empties every type in threadsList before the loading text is shown.
	 */
	private void reloadAllThreads(boolean showLoader) {
		if (showLoader) {
			synchronized (this) {
				threadsList.reset();
				emptyMessageText.setText(R.string.msg_loading);

				setEmptySectionVisibility(View.VISIBLE);
			}
		}

		startThreadsLoader();
	}

	/**
	 * The empty section and the list are shown one at a time; any value other than GONE or VISIBLE
	 * changes only the empty section.
	 */
	private void setEmptySectionVisibility(int visibility) {
		emptySection.setVisibility(visibility);

		if (visibility == View.GONE) {
			threadsList.setVisibility(View.VISIBLE);
		} else if (visibility == View.VISIBLE) {
			threadsList.setVisibility(View.GONE);
		}
	}

	/**
	 * The same handler swap as startMessagesLoader, for the all-types loader.
	 */
	private synchronized void startThreadsLoader() {
		if (threadsLoader != null) {
			threadsLoader.setHandler(null);
		}

		threadsLoader = new ThreadsLoader();
		threadsLoader.setHandler(handler);
		threadsLoader.start();
	}

	/**
	 * Its constants are the message codes understood by handler; MessagesLoader and
	 * ThreadImageCallback send these codes too.
	 */
	private static class ThreadsLoader extends Thread {
		final static int MSG_THREADS_OF_TYPE = 0;
		final static int MSG_ALL_THREADS = 1;
		final static int MSG_REFRESH = 2;

		private Handler handler;

		public void setHandler(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			// All types are collected into one SparseArray and sent as one MSG_ALL_THREADS
			// message, so the list is updated in a single step.
			SparseArray<Vector<MessagesThread>> threads = new SparseArray<Vector<MessagesThread>>(4);

			for (int type : getTypeIds()) {
				threads.put(type, loadThreadsOfType(type));
			}

			Handler handler = this.handler;
			if (handler != null) {
				handler.sendMessage(handler.obtainMessage(MSG_ALL_THREADS, threads));
			}
		}

		/**
		 * Tags each thread with the contact found for its address; null from the store is passed
		 * on unchanged.
		 */
		private Vector<MessagesThread> loadThreadsOfType(int type) {
			Vector<MessagesThread> threadsTmp = VippieApplication.getMessageStore().getThreads(type);

			if (threadsTmp != null) {
				for (MessagesThread t : threadsTmp) {
					t.setTag(VippieApplication.getContactsManager().getContactByNumber(t.getAddress(), true));
				}
			}

			return threadsTmp;
		}
	}

	/**
	 * Shows the thread content.
	 */
	protected void openThread(MessagesThread thread) {
		// The login comes from the thread's last message, so a thread is expected to have one.
		if (thread != null) {
			Intent intent = new Intent(this, MessagesActivity.class);
			MessagesActivity.putAddressExtra(intent, thread.getAddress());
			MessagesActivity.putMessagesType(intent, thread.getType());
			MessagesActivity.putLoginExtra(
					intent, thread.getLastMessage().getLogin());

			startActivity(intent);
		}
	}

	/**
	 * Shows empty text.
	 *
	 * @param msg
	 *            to show.
	 */
	protected void showEmptyText(String msg) {
		// A null message hides the empty section and shows the list; any other text shows the
		// empty section.
		if (msg == null) {
			setEmptySectionVisibility(View.GONE);
		} else {
			setEmptySectionVisibility(View.VISIBLE);
		}

		emptyMessageText.setText(msg);
	}

	/**
	 * Shows empty text.
	 *
	 * @param resId
	 *            of a text to show.
	 */
	protected void showEmptyResId(int resId) {
		// A resource id of 0 hides the empty section; any other id shows it with that text.
		if (resId == 0) {
			setEmptySectionVisibility(View.GONE);
		} else {
			setEmptySectionVisibility(View.VISIBLE);
		}

		emptyMessageText.setText(resId);
	}

	/* Implementation of OnClickListener interface */

	@Override
	public void onClick(View view) {
		// Both the new message button and the empty section open a blank type 0 conversation.
		if (view == newMessageButton || view == emptySection) {
			openMessagesOfType(0);
		}
	}

	private void openMessagesOfType(int type) {
		Intent intent = new Intent(this, MessagesActivity.class);
		MessagesActivity.putMessagesType(intent, type);

		startActivity(intent);
	}

	/* Implementation of MessageListener interface */
	@Override
	public void onMessageChanged(com.jalvatra.messages.Message message) {
		// do nothing
	}

	/**
	 * Passes false so no views are touched here; only a loader thread starts, and its result
	 * reaches the views through handler.
	 */
	@Override
	public void onMessageRepositoryChanged(int type) {
		reloadThreads(type, false);
	}

	private class XmppEventListener implements ContactProvider.ContactObserver {
	}

	/*
	 * (non-Javadoc)
	 * @see unique.packagename.BaseActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored. PICK_CONTACT goes to the picker saved by
		// addToPhonebook, and 101 comes from the XMPP contact screen.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case PICK_CONTACT:
				if (contactPicker != null) {
					contactPicker.handleResult(this, resultCode, data);
				}
				break;

			case 101:
				XmppContact contact = data.getParcelableExtra("contact");
				LogFacade.debug(String.format("XMPP adding contact: %s", contact));
				addXmppContact(contact);
				break;
			}
		}
	}

	private void addXmppContact(XmppContact contact) {
		try {
			VippieApplication.getXmppManager().addContact(contact);
		} catch (XmppException e) {
			LogFacade.warning(e);
			// Error code 7 gets the not-registered message and any other error code the general
			// add error; exceptions of other kinds are only logged.
			if (e.getError().getCode() == 7) {
				showToast(R.string.xmpp_not_registered_error);
			} else {
				showToast(R.string.contact_add_error);
			}
		} catch (Exception e) {
			LogFacade.error(e);
		}
	}

	private void showToast(int messageId) {
		Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
	}

	private void addToPhonebook(MessagesThread thread) {
		if (thread != null) {
			ContactDetails cd = new ContactDetails();

			String address = thread.getAddress();

			// The phone type given to ContactDetails depends on whether isAlphaAddress accepts the
			// address.
			int type = SipContactsSynchronizationManager.isAlphaAddress(address) ? 6 : 3;

			ContactDetails.addPhone(cd, address, type);

			// Kept in a field because its result returns later through onActivityResult with
			// PICK_CONTACT.
			contactPicker = AddHandlerFactory.create(cd);
			contactPicker.showOptions(this, PICK_CONTACT);
		}
	}

	/**
	 * Presence callbacks post their refresh to handler, so threadsList is refreshed on the UI
	 * thread.
	 */
	private class SipEventListener implements PresenceManager.PresenceListener {
		@Override
		public void onPresenceChanged(SipUri uri, int status, String calle) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					threadsList.refresh();
				}
			});
		}

		@Override
		public void onNoteChanged(SipUri uri, String mess) {
			// do nothing
		}

		@Override
		public void onPresenceCleared() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					threadsList.refresh();
				}
			});
		}
	}


	/**
	 * onDestroy sets cancelled, so bitmaps that finish loading afterwards trigger nothing. Only a
	 * bitmap that loaded, not null, requests MSG_REFRESH.
	 */
	private class ThreadImageCallback implements BitmapCallbacks.OnBitmapLoadedListener<Contact> {

		private boolean cancelled;

		@Override
		public void onBitmapLoaded(Contact contact, Bitmap bmp) {
			if (cancelled) {
				return;
			}

			if (bmp != null) {
				handler.sendEmptyMessage(ThreadsLoader.MSG_REFRESH);
			}
		}

		public void cancel() {
			cancelled = true;
		}
	}
}
