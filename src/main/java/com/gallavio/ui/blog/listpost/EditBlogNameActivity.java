/*
 * Screen for renaming the blog. It shows the full address, rebuilt from a base URL plus the name
 * being typed, and sends a save request through its own BlogPostListViewModel. onCreate reads the
 * current URL and name from the launching intent. bind() then subscribes render to the view
 * model's states before passing it the intents. When a state reports the save done, the new name
 * and address go back to the caller as the activity result and the screen closes.
 */
package com.gallavio.ui.blog.listpost;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gallavio.sapi.models.blog.Blog;
import com.gallavio.ui.common.BasicFragmentActivity;
import com.gallavio.ui.common.MviView;
import com.gallavio.ui.common.ViewModelFactory;
import com.gallavio.util.RXUtils;
import com.jazz.androidsync.R;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

public class EditBlogNameActivity extends BasicFragmentActivity implements MviView<BlogPostListIntent, BlogPostListViewState> {
	public static final String NEW_BLOG_NAME = "NEW_BLOG_NAME";
	public static final String NEW_BLOG_URL = "NEW_BLOG_URL";
	public static final String CURRENT_NAME = "CURRENT_NAME";
	public static final String CURRENT_URL = "CURRENT_URL";

	/**
	 * These fields are static, so they outlive this activity and are shared by all its instances.
	 * A launch without CURRENT_URL or CURRENT_NAME keeps the value from an earlier launch.
	 */
	private static String url = "", name = "";

	private EditText nameField;
	private TextView notvalidname, showaddress;

	private CompositeDisposable mDisposables = new CompositeDisposable();
	private BlogPostListViewModel viewModel;
	private PublishSubject<BlogPostListIntent> blogPublicSubject;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_blog_name);

		ActionBar bar = getSupportActionBar();
		if(bar != null) {
			bar.setDisplayHomeAsUpEnabled(true);
		}
		if(getIntent() != null && getIntent().getExtras() != null){
			if(getIntent().getExtras().containsKey(CURRENT_URL))
				url = getIntent().getExtras().getString(CURRENT_URL);
			if(getIntent().getExtras().containsKey(CURRENT_NAME)) {
				name = getIntent().getExtras().getString(CURRENT_NAME);
			}
			// strip the blog name from the full address so that the address can be rebuilt
			// while the new name is typed
			if(url!= null && name != null){
				// Requires url, decoded (the server's address is encoded, a space as %20), to end with
				// name: for example, url "host/blog/myname" with name "myname" leaves "host/blog/".
				// A name longer than url throws StringIndexOutOfBoundsException.
				url = Uri.decode(url);
				url = url.substring(0, url.length() -name.length());
			}
		}

		notvalidname = findViewById(R.id.notvalidname);
		showaddress = findViewById(R.id.showaddress);
		showaddress.setText(url + name);
		nameField = findViewById(R.id.newblogaddress);
		nameField.setText(name);
		nameField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only the displayed address is lowercased; the saved name and NEW_BLOG_NAME use
				// the text exactly as typed.
				showaddress.setText(url + s.toString().toLowerCase());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		blogPublicSubject = PublishSubject.create();

		// Scoped to this activity, so it is a different view model from the list screen's and
		// survives configuration changes along with the activity.
		viewModel = ViewModelProviders.of(this, ViewModelFactory.getInstance())
				.get(BlogPostListViewModel.class);

		bind();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_save_post_address, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.menuid_save_address:
				// The blog sent for saving carries only the new name.
				Blog blog = new Blog();
				blog.setName(nameField.getText().toString());
				blogPublicSubject.onNext(BlogPostListIntent.SaveBlogInfoIntent.create(blog));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void bind() {
		mDisposables.add(viewModel.states().subscribe(this::render, RXUtils.LOG_ERROR));
		viewModel.processIntents(intents());
	}

	@Override
	public Observable<BlogPostListIntent> intents() {
		// The LoadAllBlogInfoIntent is emitted on every bind, but the view model passes only the
		// first one in its lifetime, so a recreated activity does not reload.
		return Observable.merge(initialIntent(), getSaveBlogIntent());
	}

	private Observable<BlogPostListIntent> getSaveBlogIntent() {
		return blogPublicSubject;
	}

	private Observable<BlogPostListIntent> initialIntent() {
		return Observable.just(BlogPostListIntent.LoadAllBlogInfoIntent.create());
	}

	@Override
	public void render(BlogPostListViewState state) {
		// The checks run in order: in progress first, then error, then done. A state that is both
		// errored and done shows only the error toast.
		if (state.isSaveBlogInProgress()) {
			Toast.makeText(this, R.string.blog_saving_blog, Toast.LENGTH_SHORT).show();
		} else if (!state.isSaveBlogInProgress() && state.isSaveBlogErrror()) {
			Toast.makeText(this, R.string.blog_saving_blog_error, Toast.LENGTH_SHORT).show();
		} else if (!state.isSaveBlogInProgress() && state.isSaveBlogDone()) {
			Intent data = new Intent();
			data.putExtra(NEW_BLOG_NAME, nameField.getText().toString());
			// The address sent back is the text on screen, so it contains the lowercased name.
			data.putExtra(NEW_BLOG_URL, showaddress.getText().toString());
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Disposes the render subscription only.
		mDisposables.dispose();
	}
}
