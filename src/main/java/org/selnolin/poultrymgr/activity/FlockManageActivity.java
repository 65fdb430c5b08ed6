/*
 * Shows one flock, loaded by the id passed in the "Flock_Header" extra, and makes this screen the
 * hub for that flock's other records. `displayFlock` recomputes and saves the bird count, fills
 * the name, breed, size and date views, and wires each button to open a related screen with the
 * same flock id. It then starts `LoadImagesBackgroundQueryTask` to show up to five images from the
 * flock's image folder. Screens opened with `EDIT_FLOCK` come back through `onActivityResult`,
 * which either closes this screen or reloads the flock and runs `displayFlock` again.
 */
package org.selnolin.poultrymgr.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.chip.Chip;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.greenrobot.greendao.database.Database;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.base.BaseNoButtonsActivity;
import org.selnolin.poultrymgr.adapter.ListAdapter;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.Item;
import org.selnolin.poultrymgr.task.PMAsyncTask;
import org.selnolin.poultrymgr.utils.Constants;
import org.selnolin.poultrymgr.utils.CustomUtils;
import org.selnolin.poultrymgr.utils.DateUtils;
import org.selnolin.poultrymgr.utils.FileUtils;

public class FlockManageActivity extends BaseNoButtonsActivity
		implements ListAdapter.BackgroundListQueryTaskListener {

	/**
	 * Request code for the edit, sales and reduction launches; `onActivityResult` acts only on
	 * this code.
	 */
	private final int EDIT_FLOCK = 1;
	/**
	 * Stays null when no row matches the id, and then `displayFlock` is never called, so no button
	 * listeners are attached.
	 */
	private FlockHeader flock;
	/**
	 * Thumbnail slots whose tag holds the path of the shown file; `renderImage` sets the tag and
	 * the click listeners read it.
	 */
	private ImageView imgOne, imgTwo, imgThree, imgFour, imgFive;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerForActivityResult();
		setContentView(R.layout.activity_flock_manage);

		// A missing extra gives id 0, which is then passed to `load` like any other id.
		long flockId = getIntent().getLongExtra("Flock_Header", 0);
		flock = ((PoultryManagerApplication) getApplicationContext()).getFlockHeaderDao().load(flockId);

		if(flock != null){
			displayFlock();
		}
	}

	/**
	 * Runs on create and again after each `EDIT_FLOCK` result, so listeners are reattached and
	 * images are reloaded every time.
	 */
	private void displayFlock(){

		TextView flockName = findViewById(R.id.flock_name);
		Chip flockBreed = findViewById(R.id.flock_breed);
		Chip flockSize = findViewById(R.id.flock_size);
		Chip acquireDate = findViewById(R.id.acquire_date);

		findViewById(R.id.fab_edit_flock).setOnClickListener(v -> {
			Intent editIntent = new Intent(this, FlockCreateEditActivity.class);
			editIntent.putExtra("Flock_Header", flock.getId());
			startActivityForResult(EDIT_FLOCK, editIntent);
		});

		if(flock != null){

			// Keep the stored bird count in sync with the chick, hen and cockerel totals
			Database db = ((PoultryManagerApplication) getApplicationContext()).getDatabase();
			// Chicks, hens and cockerels are summed, e.g. 10 + 5 + 2 = 17. The row is updated only
			// when the stored count differs, so the size chip below shows the recomputed value.
			int numOfBirds = flock.getTotalChicks(db) + flock.getTotalHens(db) + flock.getTotalCockerels(db);

			if(flock.getFlockNumOfBirds() != numOfBirds){
				flock.setFlockNumOfBirds(numOfBirds);
				((PoultryManagerApplication) getApplicationContext()).getFlockHeaderDao().update(flock);
			}

			flockName.setText(flock.getFlockName());

			// The breed is stored as an `Item` id; if no `Item` row matches, the chip shows empty
			// text.
			Item breed = ((PoultryManagerApplication)getApplicationContext()).getItemDao().load(flock.getFlockBreed());
			flockBreed.setText(breed != null ? breed.getItemName() : "");

			flockSize.setText(
					getString(R.string.general_bird_number,
							flock.getFlockNumOfBirds()));

			acquireDate.setText(
					DateUtils.parseDBToUI(flock.getAcquireDate(), false));

		}

		findViewById(R.id.daily_feeding).setOnClickListener(v -> {
			Intent feedingIntent = new Intent(this, FeedingListActivity.class);
			feedingIntent.putExtra("Flock_Header", flock.getId());
			startActivity(feedingIntent);
		});

		findViewById(R.id.egg_collection).setOnClickListener(v -> {
			Intent eggIntent = new Intent(this, EggCollectionListActivity.class);
			eggIntent.putExtra("Flock_Header", flock.getId());
			startActivity(eggIntent);
		});

		findViewById(R.id.flock_sales).setOnClickListener(v -> {
			Intent salesIntent = new Intent(this, IncomeExpenseActivity.class);
			salesIntent.putExtra("Flock_Header", flock.getId());
			// Sales uses `EDIT_FLOCK`, so returning refreshes this screen. The expense launch
			// below uses plain `startActivity`, so returning from it does not refresh.
			startActivityForResult(EDIT_FLOCK, salesIntent);
		});

		findViewById(R.id.flock_expenses).setOnClickListener(v -> {
			Intent expenseIntent = new Intent(this, IncomeExpenseActivity.class);
			expenseIntent.putExtra("Flock_Header", flock.getId());
			expenseIntent.putExtra("view_expense_tab", true);
			startActivity(expenseIntent);
		});

		findViewById(R.id.flock_medication).setOnClickListener(v -> {
			Intent vetIntent = new Intent(this, VetRoomActivity.class);
			vetIntent.putExtra("Flock_Header", flock.getId());
			startActivity(vetIntent);
		});

		findViewById(R.id.flock_vaccination).setOnClickListener(v -> {
			Intent vetIntent = new Intent(this, VetRoomActivity.class);
			vetIntent.putExtra("Flock_Header", flock.getId());
			vetIntent.putExtra("view_vaccine_tab", true);
			startActivity(vetIntent);
		});

		findViewById(R.id.convert_chicks).setOnClickListener(v -> {
			// Conversion and reduction open only when `isAppUserValid` is true; otherwise a
			// subscription dialog appears instead.
			if(((PoultryManagerApplication) getApplicationContext()).isAppUserValid()){

				// Chicks are counted at click time, so the count reflects any changes made since
				// the screen was drawn; zero shows a warning instead of opening the conversion
				// screen.
				int unconvertedChicks = flock.getTotalChicks(
						((PoultryManagerApplication) getApplicationContext()).getDatabase());

				if(unconvertedChicks > 0){
					Intent convertIntent = new Intent(this, ChickConversionActivity.class);
					convertIntent.putExtra("Flock_Header", flock.getId());
					startActivity(convertIntent);
				}else{
					Toasty.warning(this, getString(R.string.info_unconverted_chick),
							Toast.LENGTH_SHORT, true).show();
				}
			}else{
				CustomUtils.subscriptionAlertDialog(this);
			}
		});

		findViewById(R.id.flock_reduction).setOnClickListener(v -> {
			if(((PoultryManagerApplication) getApplicationContext()).isAppUserValid()){
				Intent reductionIntent = new Intent(this, FlockReductionListActivity.class);
				reductionIntent.putExtra("Flock_Header", flock.getId());
				startActivityForResult(EDIT_FLOCK, reductionIntent);
			}else{
				CustomUtils.subscriptionAlertDialog(this);
			}
		});

		imgOne = findViewById(R.id.image_one);
		imgTwo = findViewById(R.id.image_two);
		imgThree = findViewById(R.id.image_three);
		imgFour = findViewById(R.id.image_four);
		imgFive = findViewById(R.id.image_five);

		// A slot with no tag passes an empty path, which fails the `exists` check in `loadImage`,
		// so the click does nothing.
		imgOne.setOnClickListener((view) -> loadImage(imgOne.getTag() != null ? imgOne.getTag().toString():""));
		imgTwo.setOnClickListener((view) -> loadImage(imgTwo.getTag() != null ? imgTwo.getTag().toString():""));
		imgThree.setOnClickListener((view) -> loadImage(imgThree.getTag() != null ? imgThree.getTag().toString():""));
		imgFour.setOnClickListener((view) -> loadImage(imgFour.getTag() != null ? imgFour.getTag().toString():""));
		imgFive.setOnClickListener((view) -> loadImage(imgFive.getTag() != null ? imgFive.getTag().toString():""));

		new LoadImagesBackgroundQueryTask().execute();
	}

	private void loadImage(String filePath){
		File file = new File(filePath);
		if(file.exists()){
			// The file is exposed through a `FileProvider` using the package name plus ".provider"
			// as authority, and the read-grant flag lets the viewing app open it.
			Uri uri = FileProvider.getUriForFile(FlockManageActivity.this,
					getPackageName() + ".provider", file);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(uri, "image/*");
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(Intent data, int requestCode, int resultCode) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result code of 2 closes this screen. Any other result reloads the flock from the
		// database by its id and redraws everything.
		if(requestCode == EDIT_FLOCK){
			if(resultCode == 2){
				finish();
			}else{
				flock = ((PoultryManagerApplication) getApplicationContext()).getFlockHeaderDao().load(flock.getId());
				displayFlock();
			}
		}
	}

	@Override
	public void onQueryTaskStarted() {

	}

	@Override
	public void onQueryTaskFinish() {

	}

	public class LoadImagesBackgroundQueryTask extends PMAsyncTask<Void, Void, List<File>> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected List<File> doInBackground(Void param) {

			// Each flock has its own folder, "/FL/" plus the flock id, under the images directory.
			File dir = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + "/FL/" + flock.getId());
			if(dir.exists()){
				// `listFiles` returns null when the path is not a readable directory, and then
				// `requireNonNull` throws `NullPointerException`.
				List<File> fileList = Arrays.asList(
						Objects.requireNonNull(dir.listFiles()));

				if(!fileList.isEmpty()){
					// `File` compares by path name, so reversing puts the name that sorts last
					// first; e.g. "b.jpg" comes before "a.jpg".
					Collections.sort(fileList, Collections.reverseOrder());
				}

				return fileList;
			}

			// Without the folder the result is null, which `onPostExecute` treats as zero images.
			return null;
		}

		@Override
		protected void onPostExecute(List<File> files) {
			// Files fill the slots in list order and anything past the fifth is ignored; e.g.
			// three files fill `imgOne` to `imgThree` and leave the other two unchanged.
			int sizeOfImages = files != null ? files.size() : 0;

			if(sizeOfImages > 0){

				renderImage(imgOne, files.get(0));
				if(sizeOfImages > 1){
					renderImage(imgTwo, files.get(1));
				}
				if(sizeOfImages > 2){
					renderImage(imgThree, files.get(2));
				}
				if(sizeOfImages > 3){
					renderImage(imgFour, files.get(3));
				}
				if(sizeOfImages > 4){
					renderImage(imgFive, files.get(4));
				}
			}
		}

		@Override
		protected void onBackgroundError(Exception e) {
			Log.e("FlockManage", "Error loading images ", e);
		}

		private void renderImage(ImageView destinationImage, File file){

			// `decodeFile` returns null for a file it cannot decode; the slot then keeps its
			// earlier bitmap and tag.
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			if(bitmap != null){
				destinationImage.setImageBitmap(bitmap);
				destinationImage.setTag(file.getPath());
				destinationImage.setBackground(ContextCompat.getDrawable(FlockManageActivity.this, R.drawable.image_border));
			}
		}
	}

}
