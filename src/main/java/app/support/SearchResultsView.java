package app.support;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.meldadex.manager.Manager;
import com.meldadex.manager.R;
import com.meldadex.manager.WifiService;

import support.NetUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Semaphore;

public class SearchResultsView extends RelativeLayout {
    public static final HashMap<Integer, Entry> cache = new HashMap<>();
    public static String query = "";
    public static String startDate = "";
    public static String endDate = "";
    public static final Semaphore requestSemaphore = new Semaphore(1, true);
    public static int selectedPosition = -1;
    public static int selectedId = -1;
    public static AsyncTask<String, Object, String> refreshTask;
    public ResultAdapter adapter;
    public RecyclerView recyclerView;
    public ActivityBinding binding;

    public SearchResultsView(Context context) {
        super(context);
        binding = ActivityBinding.inflate(LayoutInflater.from(context), this, true);
        binding.resultList.setLayoutManager(new LinearLayoutManager(context));
        binding.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String text) {
                query = text != null ? text : "";
                AppState.handler.sendEmptyMessage(3);
                selectedPosition = -1;
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String text) {
                return false;
            }
        });
        binding.startDateButton.setOnClickListener((v) -> {
            showStartDatePicker(v);
        });
        binding.endDateButton.setOnClickListener((v) -> {
            showEndDatePicker(v);
        });

        adapter = new ResultAdapter(context);
        recyclerView = binding.resultList;
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
        });

        // 1 and 3 reset the cache, 2 frees the request slot, 4 refreshes the list.
        AppState.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                    case 3:
                        cache.clear();
                        adapter.notifyDataSetChanged();
                        selectedPosition = -1;
                        break;
                    case 2:
                        cache.remove(0);
                        requestSemaphore.release();
                        break;
                    case 4:
                        adapter.notifyDataSetChanged();
                        break;
                }
            }
        };
        // The refresh loop runs in the pool, off the serial executor that execute() would hold
        // for good, and only the newest view's loop lives: the one before it is interrupted.
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }
        refreshTask = new AsyncTask<String, Object, String>() {
            @Override
            public String doInBackground(String... params) {
                try {
                    while (true) {
                        Thread.sleep(1000);
                        requestSemaphore.acquire();
                        AppState.handler.sendEmptyMessage(4);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        adapter.notifyDataSetChanged();
    }

    public static void sendRandomRequest() {
        String key = AppState.encode((String.format(Locale.US, "RAND %d", new Random().nextInt()) + "\n" + new Random().nextInt(5)).getBytes());
        Manager.connectionHistory.send(key, "");
    }

    private void onStartDateSet(DatePicker datePicker, DialogInterface dialog, int button) {
        startDate = String.format(Locale.US, "%04d-%02d-%02d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
        binding.startDateButton.setText(formatDate(datePicker));
        AppState.handler.sendEmptyMessage(3);
    }

    private void onStartDateCleared(DialogInterface dialog, int button) {
        startDate = "";
        binding.startDateButton.setText(R.string.start_date);
        AppState.handler.sendEmptyMessage(3);
    }

    private void showStartDatePicker(View v) {
        DatePicker datePicker = new DatePicker(this.getContext());
        NetUtils.createDialogBuilder(getContext())
                .setView(datePicker)
                .setPositiveButton(R.string.ok, (dialog, which) -> onStartDateSet(datePicker, dialog, which))
                .setNegativeButton(R.string.clear, (dialog, which) -> onStartDateCleared(dialog, which))
                .show();
    }

    private void onEndDateSet(DatePicker datePicker, DialogInterface dialog, int button) {
        endDate = String.format(Locale.US, "%04d-%02d-%02d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
        binding.endDateButton.setText(formatDate(datePicker));
        AppState.handler.sendEmptyMessage(3);
    }

    private void onEndDateCleared(DialogInterface dialog, int button) {
        endDate = "";
        binding.endDateButton.setText(R.string.end_date);
        AppState.handler.sendEmptyMessage(3);
    }

    private void showEndDatePicker(View v) {
        DatePicker datePicker = new DatePicker(this.getContext());
        NetUtils.createDialogBuilder(getContext())
                .setView(datePicker)
                .setPositiveButton(R.string.ok, (dialog, which) -> onEndDateSet(datePicker, dialog, which))
                .setNegativeButton(R.string.clear, (dialog, which) -> onEndDateCleared(dialog, which))
                .show();
    }

    public final String formatDate(DatePicker datePicker) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        return DateFormat.getDateInstance().format(calendar.getTime());
    }

    public class ResultAdapter extends RecyclerView.Adapter {
        public final Context context;

        public ResultAdapter(Context context) {
            this.context = context;
        }

        private void confirmDelete(View view) {
            int id = (int) view.getTag();
            NetUtils.createDialogBuilder(context).setMessage(R.string.delete_confirm).setPositiveButton(R.string.delete, (d, w) -> selectAndNotify(id, d, w)).show();
        }

        private void toggleExpanded(int position, ItemViewHolder holder, View view) {
            if (selectedPosition == position) {
                selectedPosition = -1;
                holder.binding.deleteButton.setVisibility(View.GONE);
            } else {
                selectedPosition = position;
                holder.binding.deleteButton.setVisibility(View.VISIBLE);
            }
            notifyDataSetChanged();
        }

        private void undoSelection(View view) {
            Manager.connectionHistory.setDeleted(selectedId, 0);
            notifyDataSetChanged();
            selectedPosition = -1;
            AppState.handler.sendEmptyMessage(3);
        }

        private void selectAndNotify(int id, DialogInterface dialog, int which) {
            selectedId = id;
            Manager.connectionHistory.setDeleted(selectedId, 1);
            notifyDataSetChanged();
            recyclerView.getRecycledViewPool().clear();
            selectedPosition = -1;
            AppState.handler.sendEmptyMessage(3);
            Snackbar snackbar = Snackbar.make(Manager.instance.findViewById(R.id.coordinator), R.string.deleted, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.undo, (v) -> undoSelection(v));

            int[] attributes = new int[]{R.attr.snackbarBackgroundColor, R.attr.snackbarActionColor};
            TypedArray array = context.obtainStyledAttributes(attributes);
            snackbar.getView().setBackgroundColor(array.getColor(0, 0xffffff));
            snackbar.setActionTextColor(array.getColor(1, 0));
            array.recycle();
            snackbar.show();
        }

        public void bindItem(ItemViewHolder holder, int position) {
            Entry item = cache.get(position);
            if (item == null) {
                item = Manager.connectionHistory.getEntry(query, startDate, endDate, position);
                if (item == null) {
                    return;
                }
                cache.put(position, item);
            }
            holder.itemView.setTag(position);
            String title = item.title;
            if (title.length() > 2 && title.charAt(0) == '"' && title.charAt(title.length() - 1) == '"') {
                title = title.substring(1, title.length() - 1);
            }
            holder.binding.titleText.setText(title);
            holder.binding.subtitleText.setText(item.subtitle);

            holder.binding.timeText.setText(item.startTime.toLocaleString());
            holder.binding.trafficText.setText(String.format(Locale.US, "%s: %s KB, %s: %s KB", context.getString(R.string.received), WifiService.getDecimalFormat().format(item.rxBytes / 1024), context.getString(R.string.sent), WifiService.getDecimalFormat().format(item.txBytes / 1024)));
            holder.binding.statusText.setTextColor(WifiListAdapter.securityColor(item.state));
            holder.binding.statusText.setText(WifiListAdapter.securityText(item.state));

            holder.binding.deleteButton.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
            holder.binding.deleteButton.setTag(item.id);
            holder.binding.deleteButton.setOnClickListener((v) -> confirmDelete(v));
            holder.binding.getRoot().setOnClickListener((v) -> toggleExpanded(position, holder, v));
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ItemBinding binding = ItemBinding.inflate(LayoutInflater.from(context), parent, false);
            return new ItemViewHolder(binding);
        }

        @Override
        public int getItemCount() {
            return Manager.connectionHistory.getEntryCount(query, startDate, endDate);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public final ItemBinding binding;

            public ItemViewHolder(ItemBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }
        }
    }

    public static class Entry {
        public final int id;
        public final String title;
        public final String subtitle;
        public final int state;
        public final Date startTime;
        public final Date endTime;
        public final long rxBytes;
        public final long txBytes;

        public Entry(int id, String title, String subtitle, int state, Date startTime, Date endTime, long rxBytes, long txBytes) {
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
            this.state = state;
            this.startTime = startTime;
            this.endTime = endTime;
            this.rxBytes = rxBytes;
            this.txBytes = txBytes;
        }
    }
}
