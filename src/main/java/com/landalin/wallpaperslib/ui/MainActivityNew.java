/*
 * Shows server-hosted wallpapers in a two-column grid with like counts, lets the user switch
 * between all images and favorites, and sorts by newest or by popularity. onCreate sizes the cells
 * from the screen and, when online, loads tags asynchronously. It then hands them to loadData,
 * which fetches like counts, builds the adapter and applies the sort stored in prefs under
 * "sortedBy". Later refreshes from menu choices and onResume go through updateLikes, which reloads
 * counts and pushes a re-sorted list into the existing adapter. The shared fields data, favorites,
 * isFavorites and sortBy decide which map the sort helpers read.
 */
package com.landalin.wallpaperslib.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.landalin.adverts.Advert;
import com.landalin.utilities.Internet;
import com.landalin.wallpaperslib.R;
import com.landalin.wallpaperslib.data.Tags;
import com.landalin.wallpaperslib.data.TagsCallback;
import com.landalin.wallpaperslib.dialogs.MyDialog;
import com.landalin.wallpaperslib.http.ServerHelper;
import com.landalin.wallpaperslib.mynotifications.WorkManager;
import com.landalin.wallpaperslib.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class MainActivityNew extends BaseActivity {

    public Advert advert;
    QuotesRVAdapter adapter;

    String[] messages;

    /**
     * Screen height divided by screen width, set in onCreate and used to give grid cells the
     * screen's aspect ratio.
     */
    float scaleFactor;
    int height, width, screenWidth;
    boolean isHomeScreen, isLockScreen;
    private RecyclerView rv;
    /**
     * Sort modes stored in prefs under "sortedBy"; NOT_SORTED keeps the map's own insertion order,
     * and reads of the pref default to NEWEST.
     */
    private final int NOT_SORTED = 0;
    private final int NEWEST = 1;
    private final int POPULAR = 2;
    private final int IMGS_COUNT = 10;
    private final int ADS_STEP = 15;
    /**
     * Subset of data picked by Utils.getFavorites when the favorites filter is switched on; the
     * sort helpers read it instead of data while isFavorites is true.
     */
    LinkedHashMap<String, Integer> favorites = new LinkedHashMap<>();
    boolean isFavorites = false;
    int sortBy = NOT_SORTED;
    /**
     * Image file name mapped to its like count; the adapter's name and count lists are built from
     * its keySet and values, so index i of one matches index i of the other.
     */
    public LinkedHashMap<String, Integer> data = new LinkedHashMap<>();
    /**
     * Replaced by the loaded list in onCreate; its size is the smallest number of server counts
     * that is accepted as complete.
     */
    ArrayList<Tags> tags = new ArrayList<>(); //Теги для фото


    public MainActivityNew() {
    }

    /**
     * Runs the first load: the server callback sets data, and the adapter work is moved to the UI
     * thread through runOnUiThread.
     */
    private void loadData(ArrayList<Tags> tags) {

        new ServerHelper(this).loadLikesFromServer(new ServerHelper.LoadLikesCallback() {
            @Override
            public void onSuccess(LinkedHashMap<String, Integer> likesData) {
                Log.d("LFS: Успешные данные", likesData.toString());
                // If the server returned fewer counts than there are tags, counts come from
                // Utils.getGlobalLikes instead; for example, 40 tags and 35 counts take the
                // fallback.
                if (new ArrayList<>(likesData.values()).size() < tags.size())
                    data = Utils.getGlobalLikes(tags);
                else {
                    data = likesData;
                }

                // Read here so the choice saved on an earlier run is applied to the first list
                // shown.
                sortBy = prefs.getInt("sortedBy", NEWEST);
                runOnUiThread(() -> {
                    LinkedHashMap<String, Integer> sortedData = data;

                    // The adapter is first built in data's own order and then replaced below with
                    // the sorted lists, so it exists before any sort is applied.
                    adapter = new QuotesRVAdapter(
                            MainActivityNew.this,
                            new ArrayList<>(data.keySet()),
                            new ArrayList<>(data.values()));

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rv.setAdapter(adapter);
                        }
                    });
                    //Проверим как отсортированы данные

                    if (sortBy == NEWEST) {
                        // isFavorites is still false on first load unless toggled earlier, so both
                        // helpers normally read data here.
                        sortedData = sortByNewest();
                    } else if (sortBy == POPULAR) {
                        sortedData = sortByPopular();
                    }
                    adapter.updateLikes(new ArrayList<>(sortedData.keySet()), new ArrayList<>(sortedData.values()));
                });
            }

            @Override
            public void onFailure() {
                runOnUiThread(() ->
                        MyDialog.noInternetDialog(MainActivityNew.this)
                );
            }
        });

    }

    /**
     * Reverses insertion order, so the last entry comes first: a=1, b=2, c=3 becomes c=3, b=2,
     * a=1.
     */
    private LinkedHashMap<String, Integer> sortByNewest() {
        LinkedHashMap<String, Integer> sourceMap = isFavorites ? favorites : data;

        // Only a null favorites map is guarded; it yields an empty result, and the adapter then
        // shows no items.
        if (isFavorites && sourceMap == null) {
            Log.e("MainActivityNew", "favorites is null in sortByNewest!");
            return new LinkedHashMap<>(); // Возвращаем пустую карту, если данные отсутствуют
        }

        ArrayList<String> keys = new ArrayList<>(sourceMap.keySet());
        ArrayList<Integer> likes = new ArrayList<>(sourceMap.values());

        Collections.reverse(keys);
        Collections.reverse(likes);

        LinkedHashMap<String, Integer> sortByDateData = new LinkedHashMap<>();
        // Both lists were reversed together, so index i still pairs each name with its own count.
        for (int i = 0; i < keys.size(); i++) {
            sortByDateData.put(keys.get(i), likes.get(i));
        }
        return sortByDateData;
    }

    /**
     * Orders entries by count, highest first, and breaks ties by name in String.compareTo order:
     * {b=5, a=5, c=9} becomes c=9, a=5, b=5.
     */
    private LinkedHashMap<String, Integer> sortByPopular() {
        LinkedHashMap<String, Integer> sourceMap = isFavorites ? favorites : data;

        if (isFavorites && sourceMap == null) {
            Log.e("MainActivityNew", "favorites is null in sortByNewest!");
            return new LinkedHashMap<>(); // Возвращаем пустую карту, если данные отсутствуют
        }
        ArrayList<Map.Entry<String, Integer>> entries = new ArrayList<>(sourceMap.entrySet());

        // Сортируем список по убыванию популярности (value по убыванию)
        entries.sort((entry1, entry2) -> {
            // Counts must be non-null here, because Integer.compareTo throws NullPointerException
            // on a null value.
            int popularityComparison = entry2.getValue().compareTo(entry1.getValue());

            // Если популярность одинаковая, сортируем по ключу
            if (popularityComparison != 0) {
                return popularityComparison;
            }
            return entry1.getKey().compareTo(entry2.getKey());
        });

        // Разделяем отсортированный список обратно, ключи отдельно значения отдельно
        ArrayList<String> sortedNames = new ArrayList<>();
        ArrayList<Integer> sortedLikes = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : entries) {
            sortedNames.add(entry.getKey());
            sortedLikes.add(entry.getValue());
        }
        // Сохраняем порядок
        LinkedHashMap<String, Integer> sortData = new LinkedHashMap<>();
        for (int i = 0; i < sortedNames.size(); i++) {
            sortData.put(sortedNames.get(i), sortedLikes.get(i));
        }
        return sortData;
    }

    /**
     * Reloads counts from the server and refreshes the adapter; before loadData has created it
     * only data is kept, and loadData applies the saved sort when it builds the adapter.
     */
    private void updateLikes(ArrayList<Tags> tags) {
        new ServerHelper(this).loadLikesFromServer(new ServerHelper.LoadLikesCallback() {
            @Override
            public void onSuccess(LinkedHashMap<String, Integer> likesData) {
                // Uses the same completeness check against tags.size() as loadData.
                if (new ArrayList<>(likesData.values()).size() < tags.size()) {
                    data = Utils.getGlobalLikes(tags);
                } else {
                    data = likesData;
                }

                // Read after the menu writes the pref, so a newly chosen sort takes effect on this
                // refresh.
                sortBy = prefs.getInt("sortedBy", NEWEST);
                Log.d("sortedBy= ", Integer.toString(sortBy));
                runOnUiThread(() -> {
                    if (adapter == null) return;
                    LinkedHashMap<String, Integer> sortedData = data;

                    // The sorted branches read favorites or data according to isFavorites. In the
                    // unsorted branch, favorites keeps the counts captured when the filter was
                    // turned on; only data holds the freshly loaded counts.
                    if (sortBy == NEWEST) {
                        sortedData = sortByNewest();
                        adapter.updateLikes(new ArrayList<>(sortedData.keySet()), new ArrayList<>(sortedData.values()));
                    } else if (sortBy == POPULAR) {
                        sortedData = sortByPopular();
                        adapter.updateLikes(new ArrayList<>(sortedData.keySet()), new ArrayList<>(sortedData.values()));
                    } else { // Если сортировка не применяется
                        if (isFavorites) {
                            // Обновляем данные для избранного
                            adapter.updateLikes(new ArrayList<>(favorites.keySet()), new ArrayList<>(favorites.values()));
                        } else {
                            // Обновляем данные для "всех" фотографий
                            adapter.updateLikes(new ArrayList<>(sortedData.keySet()), new ArrayList<>(sortedData.values()));
                        }
                    }
                });
            }

            @Override
            public void onFailure() {
                Log.d("LFS: Ошибка", "Не удалось загрузить лайки");
                runOnUiThread(() -> MyDialog.noInternetDialog(MainActivityNew.this));
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cell size comes from the display: on a 1080x2340 screen, scaleFactor is about 2.1667,
        // width is 540 and height is (int)(540 × 2.1667) = 1170.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        isHomeScreen = prefs.getBoolean("home_screen", true);
        isLockScreen = prefs.getBoolean("lock_screen", true);

        screenWidth = size.x;
        scaleFactor = (float) size.y / screenWidth;
        width = screenWidth / 2;
        height = (int) (width * scaleFactor);

        // The layout must be set before any findViewById call below, or those calls return null.
        setContentView(R.layout.main_activity);

        advert = new Advert(this);
        advert.showBanner();
        Toolbar toolbar = findViewById(R.id.toolbar);

        int popupTheme = toolbar.getPopupTheme();
        Log.d("TOOLBAR_STYLE", "Toolbar popup theme: " + popupTheme);

        try {
            // getResourceName throws NotFoundException for an id with no resource, such as 0 when
            // no popup theme is set; the catch only logs it.
            String themeName = getResources().getResourceName(popupTheme);
            Log.d("THEME_DEBUG", "Popup theme name: " + themeName);
        } catch (Resources.NotFoundException e) {
            Log.e("THEME_DEBUG", "Theme not found for ID: " + popupTheme);
        }

        setSupportActionBar(toolbar);
        // requireNonNull throws if no action bar exists; the line above has just installed the
        // toolbar as that bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        rv = findViewById(R.id.rv1);
        // Two columns match width being half the screen width.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        rv.setLayoutManager(gridLayoutManager);

        // When offline, only the dialog is shown: no tags are loaded and the adapter stays null,
        // so onResume skips refreshing.
        if (Internet.isOnline(this)) {
            String server = "http://media-host.example/" + getString(R.string.server_folder) + "/utils/tags.json";
            // Loading is chained: like counts are only fetched once tags are known, because
            // loadData compares the number of counts with the number of tags.
            Utils.loadTagsAsync(server, new TagsCallback() {
                @Override
                public void onSuccess(ArrayList<Tags> tagsList) {
                    tags = tagsList; // поле MainActivityNew
                    for (Tags tag : tagsList) {
                        Log.d("MAINTAGS", tag.fileName + " → " + tag.tags);
                    }
                    // Продолжай загрузку списка и адаптер
                    loadData(tagsList);

                }

                @Override
                public void onError(String error) {
                    // On a tags error nothing else happens, so the grid stays empty and the
                    // adapter stays null.
                    Log.e("TAGS_ERROR", error);
                }
            });
        } else MyDialog.noInternetDialog(this);


        WorkManager.initOneTimeWorker(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.sort_menu, menu);
        // Returning true makes the inflated sort and favorites items visible.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.fav_button) {
            // The flag flips first, and the branches below then switch the list shown and the
            // heart icon.
            isFavorites = !isFavorites;

            if (isFavorites) {
                item.setIcon(R.drawable.ic_red_heart);
                // Built from data, so its counts are those of the last load.
                favorites = Utils.getFavorites(this, data);
                // With no favorites the grid keeps its previous content and the filter goes off
                // again.
                if (favorites.isEmpty()) {
                    isFavorites = false;
                    item.setIcon(R.drawable.ic_gray_heart);
                    MyDialog.adviseDialog(this,
                            getResources().getString(R.string.no_favorites_title),
                            getResources().getString(R.string.no_favorites_message),
                            R.drawable.amore);
                } else {
                    // Shows favorites in their stored order; any saved sort is applied only on the
                    // next updateLikes.
                    adapter.updateLikes(new ArrayList<>(favorites.keySet()), new ArrayList<>(favorites.values()));
                    rv.post(() -> adapter.notifyDataSetChanged());
                }

            } else {
                item.setIcon(R.drawable.ic_gray_heart);
                // Turning the filter off reloads counts from the server and restores the data view
                // with the saved sort.
                updateLikes(tags);
            }
            return true;
        } else if (id == R.id.sort_newest) {
            // The pref is written before updateLikes, which reads it back in its callback; apply
            // updates the in-memory prefs at once, so that read sees the new value.
            prefs.edit().putInt("sortedBy", NEWEST).apply();
            updateLikes(tags);
            Toast.makeText(this, "Сортировка по новизне", Toast.LENGTH_SHORT).show();
            return true;
        } else if (id == R.id.sort_popular) {
            prefs.edit().putInt("sortedBy", POPULAR).apply();
            updateLikes(tags);
            Toast.makeText(this, "Сортировка по популярности", Toast.LENGTH_SHORT).show();
            return true;
        } else if (id == android.R.id.home) {
            // The Up arrow finishes this screen.
            supportFinishAfterTransition();
            return true;
        } else return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);

    }

    /**
     * Holds its own name and count lists in parallel; the count list's size sets how many cells
     * exist, so the name list must be at least as long.
     */
    public class QuotesRVAdapter extends RecyclerView.Adapter<QuotesRVAdapter.QuotesViewHolder> {
        ArrayList<String> imageNames;
        final int CONTENT_TYPE = 1001;
        ArrayList<Integer> likes;
        Activity activity;
        int adsIndex = 0;

        public QuotesRVAdapter(Activity activity, ArrayList<String> imageNames, ArrayList<Integer> likes) {
            this.activity = activity;
            // Copies decouple the adapter from the caller's lists, so later changes to those lists
            // do not alter the grid.
            this.imageNames = new ArrayList<>(imageNames);
            this.likes = new ArrayList<>(likes);
        }

        @Override
        public int getItemCount() {
            return likes.size();
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @SuppressLint("NotifyDataSetChanged")
        public void updateLikes(ArrayList<String> imageNames, ArrayList<Integer> likes) {
            this.imageNames = new ArrayList<>(imageNames);
            this.likes = new ArrayList<>(likes);
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(@NonNull final QuotesViewHolder holder, final int position) {

            // The image URL is built from the server_folder string and the file name at this
            // position.
            String appName = activity.getString(R.string.server_folder);
            String imgName = imageNames.get(position);
            String img_url = "http://media-host.example/" + appName + "/" + imgName;
            Log.d("ImageURL= ", img_url);
            // Glide decodes each image at the cell size computed in onCreate, cropped to fill it.
            Glide.with(MainActivityNew.this).load(img_url).centerCrop().
                    override(width, height).into(holder.photo);

            if (likes != null) {
                // A null count shows "NAN" instead of a number.
                if (likes.get(position) != null)
                    holder.likesCount.setText(Integer.toString(likes.get(position)));
                else holder.likesCount.setText("NAN");
            } else Log.d("likes is", "NULL");


            // A boolean pref keyed by the image's file name marks it as liked and chooses the red
            // heart.
            if (prefs.getBoolean(imgName, false))
                holder.likeView.setImageResource(R.drawable.ic_red_heart);
            else holder.likeView.setImageResource(R.drawable.ic_favorite_white);
        }


        @NonNull
        @Override
        public QuotesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_item, null, false);
            Log.e("itemView.my_quote_item.ID= ", Integer.toString(view.getId()));
            QuotesViewHolder quotesViewHolder = new QuotesViewHolder(view);
            // Must run before binding, since onBindViewHolder uses the views it looks up.
            quotesViewHolder.loadContentView(view);
            return quotesViewHolder;

        }


        /**
         * Only the photo view has a click listener, so taps elsewhere in the cell do nothing.
         */
        public class QuotesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public Bitmap[] bmp = new Bitmap[1];
            ImageView likeView;
            ImageView photo;
            TextView likesCount;
            CardView cv;

            public QuotesViewHolder(View itemView) {
                super(itemView);
            }

            public void loadContentView(View itemView) {
                cv = itemView.findViewById(R.id.fcv);
                photo = itemView.findViewById(R.id.photo);
                photo.setOnClickListener(this);
                likesCount = itemView.findViewById(R.id.likesCountView);
                likeView = itemView.findViewById(R.id.likeView);
            }


            @Override
            public void onClick(View view) {
                // NO_POSITION is returned while the item is being removed or the data is pending a
                // refresh; such taps are ignored.
                final int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    if (view.getId() == R.id.photo) {
                        // Passes the current name and count lists in display order, plus the
                        // favorites state, so GalleryActivity can work with the same set the grid
                        // shows.
                        Intent in = new Intent(MainActivityNew.this, GalleryActivity.class);
                        String imgName = imageNames.get(position);
                        Log.e("imgName= ", imgName);
                        in.putExtra("img_name", imgName);
                        //Передаем имена изображений
                        in.putStringArrayListExtra("names", new ArrayList<>(imageNames));
                        in.putIntegerArrayListExtra("likes", new ArrayList<>(likes));
                        in.putExtra("isFavorites", isFavorites);
                        // True whenever favorites is empty, including before the filter has ever
                        // been turned on.
                        in.putExtra("no_favorites", favorites.isEmpty());
                        startActivity(in);
                    }
                }
            }
        }

        @Override
        public void onViewAttachedToWindow(@NonNull QuotesViewHolder holder) {
            Log.d("onViewAttachedToWindow= ", "TRUE");
        }


    }


    @Override
    public void onResume() {
        Log.d("LFS:", "onResume IS CALLED");
        // The first onResume after onCreate sees a null adapter because loading is asynchronous.
        // Later resumes, such as returning from GalleryActivity, reload the counts.
        if (adapter != null) updateLikes(tags);
        super.onResume();
    }
}
