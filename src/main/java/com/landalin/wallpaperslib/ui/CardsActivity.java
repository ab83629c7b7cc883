/*
 * Shows a two-column grid of postcard images with like counts loaded from a server, with a
 * favorites filter and two saved sort orders. On creation, when online, it fetches a tag list and
 * then likes keyed by image name. loadData builds the QuotesRVAdapter once, and later refreshes
 * from onResume and the menu go through updateLikes, which replaces the adapter's lists. Both
 * paths store the map in data, read the sort mode from preferences and pass the reordered names
 * and counts to the adapter. Tapping an image opens GalleryActivity with the current names, counts
 * and filter state.
 */
package com.landalin.wallpaperslib.ui;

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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.landalin.wallpaperslib.dialogs.DialogsKt;
import com.landalin.wallpaperslib.dialogs.MyDialog;
import com.landalin.wallpaperslib.http.ServerHelper;
import com.landalin.wallpaperslib.mynotifications.WorkManager;
import com.landalin.wallpaperslib.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class CardsActivity extends BaseActivity {

    /**
     * Sort modes stored under the cardsSortedBy preference. NOT_SORTED leaves the map in the order
     * it was received, and NEWEST is the default when nothing is saved.
     */
    private final int NOT_SORTED = 0, NEWEST = 1, POPULAR = 2;
    private final int IMGS_COUNT = 10;
    private RecyclerView rv;
    private final int ADS_STEP = 15;
    /**
     * Subset shown while the favorites filter is on. It is rebuilt from data by Utils.getFavorites
     * each time the filter is switched on and is otherwise left as it was.
     */
    LinkedHashMap<String, Integer> favorites = new LinkedHashMap<>();
    /**
     * Pixel size at which Glide decodes each tile's image, set in onCreate from the screen size.
     */
    int height, width;
    int screenWidth;
    float scaleFactor;
    boolean isFavorites = false;
    /**
     * Current sort mode, read again from preferences on each successful like load rather than set
     * directly by the menu.
     */
    int sortBy = NOT_SORTED;
    QuotesRVAdapter adapter;
    /**
     * Maps image file name to like count, in the order received. The map is replaced whole on each
     * load, and both sort methods copy from it when the filter is off.
     */
    public LinkedHashMap<String, Integer> data = new LinkedHashMap<>();
    public Advert advert;
    String[] messages;
    /**
     * Stays empty until the tags load succeeds, then is reused by every later updateLikes call to
     * check the size of the server result.
     */
    ArrayList<Tags> tags = new ArrayList<>();



    /**
     * Runs once, from the tags callback: it stores the likes in data, creates the adapter in
     * received order, attaches it, then reorders it by the saved sort. Later reloads go through
     * updateLikes, which needs this adapter to exist.
     */
    private void loadData(ArrayList<Tags> tags) {
        ServerHelper serverHelper = new ServerHelper(this);
        serverHelper.loadCardLikesFromServer(new ServerHelper.LoadCardLikesCallback() {
            @Override
            public void onSuccess(LinkedHashMap<String, Integer> result) {
                Log.d("LFS: Успешные данные", result.toString());
                // When the server map has fewer entries than there are tags, likes are built from
                // the tags instead. For example, 40 tags and 38 server entries use
                // Utils.getGlobalLikes, while 40 or more entries use the server map as is.
                if (new ArrayList<>(result.values()).size() < tags.size()) {
                    data = Utils.getGlobalLikes(tags);
                } else {
                    data = result;
                }

                sortBy = prefs.getInt("cardsSortedBy", NEWEST);

                // View work is posted to the UI thread, since ServerHelper decides which thread
                // runs the callback.
                runOnUiThread(() -> {
                    LinkedHashMap<String, Integer> likes;

                    likes = data;
                    adapter = new QuotesRVAdapter(CardsActivity.this,
                            new ArrayList<>(likes.keySet()),
                            new ArrayList<>(likes.values()));

                    runOnUiThread(new Runnable() {
                        public void run() {
                            rv.setAdapter(adapter);

                        }
                    });

                    // With NOT_SORTED neither branch runs, so likes keeps the received order.
                    if (sortBy == NEWEST) {
                        likes = sortByNewest();
                    } else if (sortBy == POPULAR) {
                        likes = sortByPopular();
                    }

                    // The adapter starts unsorted and then gets the sorted lists through
                    // updateLikes, which copies them and redraws the whole grid.
                    adapter.updateLikes(new ArrayList<>(likes.keySet()), new ArrayList<>(likes.values()));


                });

            }

            @Override
            public void onFailure() {
                // On failure no adapter is created, so onResume skips reloading and updateLikes
                // drops its results.
                runOnUiThread(() -> {
                    MyDialog.noInternetDialog(CardsActivity.this);

                });
            }


        });
    }

    private void showPostcardAdvise() {
        // The flag is written before the dialog is shown, so the advice appears only on the first
        // online launch and not again, even if it is dismissed.
        boolean hasSeenAdvise = prefs.getBoolean("isPostcardAdvise", false);
        if (!hasSeenAdvise) {
            prefs.edit().putBoolean("isPostcardAdvise", true).apply();
            DialogsKt.showInfoDialog(this,
                    getString(R.string.dialog_advise_title),
                    getString(R.string.postcard_advise),
                    R.drawable.ic_info);
        }

    }

    // Ключи – имена картинок, значения - лайки; порядок обратный исходному
    private LinkedHashMap<String, Integer> sortByNewest() {
        // Reads favorites while the filter is on and data otherwise. The source map is not
        // changed.
        LinkedHashMap<String, Integer> sourceMap;

        if (isFavorites) {
            sourceMap = favorites;
        } else {
            sourceMap = data;
        }

        // Извлекаем ключи и значения в отдельные списки
        ArrayList<String> keys = new ArrayList<>(sourceMap.keySet());
        ArrayList<Integer> values = new ArrayList<>(sourceMap.values());

        // Переворачиваем списки
        Collections.reverse(keys);
        // Keys and values are reversed in the same way, so each name keeps its own count. For
        // example, {a=3, b=5, c=1} becomes {c=1, b=5, a=3}.
        Collections.reverse(values);

        // Создаем новую сортированную карту
        LinkedHashMap<String, Integer> sortedDescMap = new LinkedHashMap<>();
        for (int i = 0; i < keys.size(); i++) {
            sortedDescMap.put(keys.get(i), values.get(i));
        }
        return sortedDescMap;

    }

    /**
     * Returns a new map ordered by like count, highest first, with equal counts ordered by name
     * ascending. For {a=3, b=5, c=3} the result is b=5, a=3, c=3. Counts must be non-null, since
     * compareTo is called on them.
     */
    private LinkedHashMap<String, Integer> sortByPopular() {
        // This local map shadows the field and points at favorites while the filter is on,
        // otherwise at this.data.
        LinkedHashMap<String, Integer> data;
        if (isFavorites) {
            data = favorites;
        } else {
            data = this.data;
        }

        // Преобразуем линкед хэштейбл в ArrayList для сортировки
        ArrayList<Map.Entry<String, Integer>> list = new ArrayList<>(data.entrySet());

        // Сортируем список по значениям и ключам
        list.sort((o1, o2) -> {
            int valueCompare = o2.getValue().compareTo(o1.getValue()); // Сравниваем по значениям (убывание)
            if (valueCompare != 0) {
                return valueCompare; // Если значения различаются, возвращаем результат сравнения по значениям
            } else {
                return o1.getKey().compareTo(o2.getKey()); // Если значения одинаковые, сравниваем по ключам (возрастание)
            }
        });

        // Создаем списки для ключей и значений
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<Integer> values = new ArrayList<>();

        // Заполняем списки значений и ключей
        for (Map.Entry<String, Integer> entry : list) {

            keys.add(entry.getKey());
            values.add(entry.getValue());
        }

        // Создаем новую сортированную карту
        LinkedHashMap<String, Integer> sortedDescMap = new LinkedHashMap<>();
        // The order comes from inserting in sorted order, because LinkedHashMap iterates in
        // insertion order.
        for (int i = 0; i < keys.size(); i++) {
            sortedDescMap.put(keys.get(i), values.get(i));
        }
        return sortedDescMap;


    }

    /**
     * This reloads likes from the server and reapplies the saved sort order to the adapter. Before
     * loadData has created it only data is kept, and loadData applies the saved sort itself.
     */
    private void updateLikes(ArrayList<Tags> tags) {
        ServerHelper serverHelper = new ServerHelper(this);

        serverHelper.loadCardLikesFromServer(new ServerHelper.LoadCardLikesCallback() {
            @Override
            public void onSuccess(LinkedHashMap<String, Integer> result) {
                // Same fallback as loadData: when the server has fewer entries than there are
                // tags, the likes come from Utils.getGlobalLikes.
                if (new ArrayList<>(result.values()).size() < tags.size()) {
                    data = Utils.getGlobalLikes(tags);
                } else {
                    data = result;
                }
                // The sort mode is read after the load, so a value the menu saved just before the
                // call is the one applied.
                sortBy = prefs.getInt("cardsSortedBy", NEWEST);
                Log.d("cardsSortedBy= ", Integer.toString(sortBy));
                runOnUiThread(() -> {
                    if (adapter == null) return;
                    LinkedHashMap<String, Integer> likes = data;
                    // In NEWEST and POPULAR the sort methods pick favorites themselves when the
                    // filter is on. favorites is not rebuilt here, so while filtered the counts
                    // are those captured when the filter was switched on.
                    if (sortBy == NEWEST) {
                        likes = sortByNewest();
                        adapter.updateLikes(new ArrayList<>(likes.keySet()), new ArrayList<>(likes.values()));
                    } else if (sortBy == POPULAR) {
                        likes = sortByPopular();
                        adapter.updateLikes(new ArrayList<>(likes.keySet()), new ArrayList<>(likes.values()));
                    } else {
                        // No sort method runs for NOT_SORTED, so this branch has to choose the
                        // source map itself.
                        if (isFavorites) {
                            adapter.updateLikes(new ArrayList<>(favorites.keySet()),
                                    new ArrayList<>(favorites.values()));
                        } else {
                            adapter.updateLikes(new ArrayList<>(likes.keySet()), new ArrayList<>(likes.values()));
                        }
                    }
                });

            }

            @Override
            public void onFailure() {
                Log.d("LFS: Ошибка","Не удалось загрузить лайки");
                // The grid keeps the lists it had before the failed reload.
                runOnUiThread(() -> {
                    MyDialog.noInternetDialog(CardsActivity.this);

                });
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        //Ширина и высота экрана в пикселях
        screenWidth = size.x;
        // Tiles keep the screen's aspect ratio at half its width, matching the two grid columns. A
        // 720x1440 screen gives scaleFactor 2.0, width 360 and height 720.
        scaleFactor = (float) size.y / size.x;
        width = size.x / 2;
        height = (int) (width * scaleFactor);
        setContentView(R.layout.main_activity);
        advert = new Advert(this);
        advert.showBanner();
        Toolbar toolbar = findViewById(R.id.toolbar);
        int popupTheme = toolbar.getPopupTheme();
        Log.d("TOOLBAR_STYLE", "Toolbar popup theme: " + popupTheme);

        // An id with no resource entry, such as 0, makes getResourceName throw. The exception is
        // caught and only logged.
        try {
            String name = getResources().getResourceName(popupTheme);
            Log.d("THEME_DEBUG", "Popup theme name: " + name);
        } catch (Resources.NotFoundException e) {
            Log.e("THEME_DEBUG", "Theme not found for ID: " + popupTheme);
        }
        setSupportActionBar(toolbar);
        // setSupportActionBar has just run, so an action bar is expected here; requireNonNull
        // throws if there is none.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        rv = findViewById(R.id.rv1);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);


        rv.setLayoutManager(gridLayoutManager);

        // Offline, only the dialog is shown. No tags or likes load, adapter stays null and the
        // grid stays empty.
        if (!Internet.isOnline(this)) {
            MyDialog.noInternetDialog(this);

        } else {
            showPostcardAdvise();
            getString(R.string.server_folder);
            String TAGS_URL = "http://wallpapers.example/christmas/utils/cardtags.json";

            // Loading happens in two stages: loadData starts only after the tag list loads
            // successfully. On error the message is only logged and nothing further loads.
            Utils.loadTagsAsync(TAGS_URL, new TagsCallback() {
                @Override
                public void onSuccess(ArrayList<Tags> loadedTags) {
                    // Kept in the field so later updateLikes calls compare against the same tag
                    // count.
                    tags = loadedTags;
                    for (Tags tag : tags) {
                        Log.d("CARDTAGS", tag.fileName + " → " + tag.tags);
                    }
                    loadData(loadedTags);
                }

                @Override
                public void onError(String error) {
                    Log.e("TAGS_ERROR", error);
                }
            });
        }
        // Runs on every creation, whether or not the device is online.
        WorkManager.initOneTimeWorker(this);
    }

    /**
     * Works over two index-aligned lists, so position i shows imageNames[i] with likes[i]. Every
     * caller passes the keys and values of one map, so both lists have the same length. The item
     * count is taken from likes.
     */
    public class QuotesRVAdapter extends RecyclerView.Adapter<QuotesRVAdapter.QuotesViewHolder> {
        final int CONTENT_TYPE = 1001;
        ArrayList<String> imageNames;
        ArrayList<Integer> likes;
        int adsIndex = 0;
        Activity activity;


        public QuotesRVAdapter(Activity activity, ArrayList<String> imgList, ArrayList<Integer> likes) {
            this.activity = activity;
            // Копии списков, чтобы адаптер не зависел от переданных коллекций
            this.imageNames = new ArrayList<>(imgList);
            this.likes = new ArrayList<>(likes);

        }

        @Override
        public int getItemCount() {
            return this.likes.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        /**
         * Replaces both lists with copies and redraws every item. All sorting and filtering
         * changes go through this method instead of creating a new adapter.
         */
        public void updateLikes(ArrayList<String> imageNames, ArrayList<Integer> likes) {
            this.imageNames = new ArrayList<>(imageNames);
            this.likes = new ArrayList<>(likes);
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(QuotesViewHolder holder, int position) {


            activity.getString(R.string.server_folder);
            String imgName = imageNames.get(position);
            String imgLink = "http://wallpapers.example/christmas/cards/" + imgName;
            Log.d("ImageURL= ", imgLink);
            // The image is decoded at the width and height computed in onCreate and center-cropped
            // to fill the tile.
            Glide.with(CardsActivity.this)
                    .load(imgLink)
                    .centerCrop()
                    .override(width, height)
                    .into(holder.photo);

            // A null count shows the text NAN. A null list only logs and leaves the view's earlier
            // text.
            if (likes != null) {
                if (likes.get(position) != null) {
                    holder.likesCount.setText(Integer.toString(likes.get(position)));
                } else {
                    holder.likesCount.setText("NAN");
                }
            } else {
                Log.d("likes is", "NULL");
            }
            // The heart comes from a boolean preference keyed by the image name, default false, so
            // each bind shows whatever that key holds at that moment.
            boolean like = prefs.getBoolean(imgName, false);
            if (like) {
                holder.likeView.setImageResource(R.drawable.ic_red_heart);
            } else {
                holder.likeView.setImageResource(R.drawable.ic_favorite_white);
            }
        }

        @Override
        public QuotesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView;
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gallery_item, null, false);
            Log.e("itemView.my_quote_item.ID= ", Integer.toString(itemView.getId()));

            // loadContentView must run before binding, because it fills the view fields that
            // onBindViewHolder uses.
            QuotesViewHolder viewHolder = new QuotesViewHolder(itemView);
            viewHolder.loadContentView(itemView);
            return viewHolder;
        }

        @Override
        public void onViewAttachedToWindow(QuotesViewHolder holder) {
            Log.d("onViewAttachedToWindow= ", "TRUE");
        }


        /**
         * Holds the views of one tile. Only the photo uses this holder as its click listener.
         */
        public class QuotesViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {

            public Bitmap[] bmp = new Bitmap[1];
            ImageView photo, likeView;
            TextView likesCount;
            CardView cv;

            public QuotesViewHolder(View v) {
                super(v);
            }


            public void loadContentView(View v) {

                cv = v.findViewById(R.id.fcv);
                photo = v.findViewById(R.id.photo);

                photo.setOnClickListener(this);

                likesCount = v.findViewById(R.id.likesCountView);
                likeView = v.findViewById(R.id.likeView);

            }

            @Override
            public void onClick(View v) {

                int clickPosition = getBindingAdapterPosition();
                // NO_POSITION means the holder is no longer tied to an adapter item, for example
                // during removal, so the click is ignored.
                if (clickPosition == RecyclerView.NO_POSITION) return;
                if (v.getId() == R.id.photo) {
                    Intent intent = new Intent(CardsActivity.this, GalleryActivity.class);
                    // GalleryActivity gets the clicked name, copies of the full name and count
                    // lists in their on-screen order, the filter state and whether favorites is
                    // empty.
                    String imgName = imageNames.get(clickPosition);
                    Log.e("imgName= ", imgName);
                    intent.putExtra("img_name", imgName);
                    intent.putStringArrayListExtra("names",
                            new ArrayList<>(imageNames));
                    intent.putIntegerArrayListExtra("likes", new ArrayList<>(likes));
                    intent.putExtra("isFavorites", isFavorites);
                    intent.putExtra("no_favorites", favorites.isEmpty());
                    startActivity(intent);
                }

            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onResume() {
        Log.d("LFS:", "onResume IS CALLED");
        // Skipped until loadData has created the adapter, so the first resume after onCreate does
        // not start a second load. Later resumes, such as returning from GalleryActivity, refresh
        // the counts and hearts.
        if (adapter != null) {
            updateLikes(tags);
        }
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sort_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.fav_button) {
            isFavorites = !isFavorites;
            if (isFavorites) {
                item.setIcon(R.drawable.ic_red_heart);
                // Favorites are rebuilt from the current data each time the filter is turned on.
                // When the set is empty, only a dialog is shown, the grid keeps its previous
                // contents and the filter goes off again.
                favorites = Utils.getFavorites(this, data);
                if (favorites.isEmpty()) {
                    isFavorites = false;
                    item.setIcon(R.drawable.ic_gray_heart);
                    MyDialog.adviseDialog(this, getResources().getString(R.string.no_favorites_title),
                            getResources().getString(R.string.no_favorites_message), R.drawable.amore);
                } else {
                    adapter.updateLikes(new ArrayList<>(favorites.keySet()),
                            new ArrayList<>(favorites.values()));
                    // Posts one more full redraw to run later, on top of the one updateLikes
                    // already asked for.
                    rv.post(() -> adapter.notifyDataSetChanged());
                }
            } else {
                item.setIcon(R.drawable.ic_gray_heart);
                // Turning the filter off reloads from the server instead of reusing data, and
                // applies the saved sort.
                updateLikes(tags);

            }
            return true;
        } else if (itemId == R.id.sort_newest) {
            // Обработка выбора "Новизна"
            prefs.edit().putInt("cardsSortedBy", NEWEST).apply();
            // The preference is written before the reload because updateLikes reads it in its
            // callback. If the load fails, the choice stays saved and applies on the next
            // successful load.
            updateLikes(tags);
            Toast.makeText(this, "Сортировка по новизне", Toast.LENGTH_SHORT).show();
            return true;
        } else if (itemId == R.id.sort_popular) {
            prefs.edit().putInt("cardsSortedBy", POPULAR).apply();
            // The toast appears right away, whether or not the reload succeeds.
            updateLikes(tags);
            Toast.makeText(this, "Сортировка по популярности", Toast.LENGTH_SHORT).show();
            return true;
        } else if (itemId == android.R.id.home) {
            // Обработка нажатия на иконку "Up" (Назад)
            supportFinishAfterTransition(); // Завершает Activity с анимацией
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }

}
