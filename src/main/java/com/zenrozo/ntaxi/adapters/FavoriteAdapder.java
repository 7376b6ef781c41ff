/*
 * Renders orders in two modes. As favorites, a row shows the street and number, with the
 * neighbourhood and city on a second line. As history, it shows a relative date, the address and
 * the car model. In removable mode the icon is a remove badge; otherwise it is a star for
 * favorites or a list icon. invertRemovable toggles removable mode and redraws.
 */
package com.zenrozo.ntaxi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.models.Order;
import com.zenrozo.ntaxi.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;

public class FavoriteAdapder extends ArrayAdapter<Order> {

    private LayoutInflater inflater;
    private boolean favorite = false;
    /**
     * Starts false, and only invertRemovable changes it.
     */
    private boolean removable = false;
    private List<Order> items;
    private ViewHolder holder;
    private Context context;

    public FavoriteAdapder(Context context, int textViewResourceId, List<Order> objects, boolean favorite) {
        super(context, textViewResourceId, objects);
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.favorite = favorite;
        this.items = objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Order item = items.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.favorite_item, null);
            holder = new ViewHolder();
            holder.labelTitle = (TextView) convertView.findViewById(R.id.favorite_title);
            holder.icFavorite = (ImageView) convertView.findViewById(R.id.favorite_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            String address = "";

            if (isFavorite()) {
                // JSONObject.get throws JSONException when street is missing. That is caught
                // below, and the label keeps whatever text the recycled row had.
                address += item.getAddress().get("street") + ", " + item.getNumber();

                // A line break is added only if some part of the second line exists. With just a
                // city, the text is street, number, a newline, then the city.
                if (item.getAddress().has("neighborhood") || item.getAddress().has("city")) {
                    address += "\n";
                }

                if (item.getAddress().has("neighborhood")) {
                    address += item.getAddress().getString("neighborhood") + " ";
                }

                if (item.getAddress().has("city")) {
                    address += item.getAddress().getString("city");
                }
            } else {
                // The date line appears only when the order has an inserted value.
                if (item.getInserted() != null) {
                    address += this.buildDate(item.getInserted()) + "\n";
                }

                address += item.getAddress().get("street") + ", " + item.getNumber() + "\n";
                // Without a car, the text ends at the newline after the number.
                if (item != null && item.getCar() != null)
                    address += item.getCar().getModel();
            }

            holder.labelTitle.setText(address);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Removable mode overrides both favorite and history icons.
        if (this.isRemovable()) {
            holder.icFavorite.setImageResource(R.drawable.ic_favorite_remove);
        } else {
            holder.icFavorite.setImageResource(this.isFavorite() ? R.drawable.ic_favorite_star_selector : R.drawable.ic_order_list);
        }

        return convertView;
    }

    /**
     * Takes fixed slices of inserted, characters 4 to 13 as the date and 17 to 21 as the time,
     * then has Util.daysBetweenDates count the days from today. A days value of 1 gives the
     * yesterday string, then " - ", the date and the time; a value of 5 gives "5 " followed by the
     * days-ago string.
     */
    public String buildDate(String inserted) {
        Calendar calender = new GregorianCalendar();
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        String today = null;
        String date = null;
        String hour = null;
        // days starts at 0, so if inserted is too short the result uses the today label followed
        // by the text null for the missing date and time.
        int days = 0;
        try {
            // Today is formatted with the same dd/MM/yyyy pattern that the date slice is expected
            // to follow, so the two can be compared.
            today = formatter.format(calender.getTime());
            date = inserted.substring(4, 14);
            hour = inserted.substring(17, 22);
            days = Util.daysBetweenDates(today, date);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        if (days == 0) {
            return context.getString(R.string.today) + " - " + date + " " + hour;
        } else if (days == 1) {
            return context.getString(R.string.yesterday) + " - " + date + " " + hour;
        } else {
            return days + " " + context.getString(R.string.days_ago) + " - " + date + " " + hour;
        }
    }

    /**
     * Removes by index. An index outside the list throws IndexOutOfBoundsException.
     */
    public void remove(int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

    public boolean isFavorite() {
        return this.favorite;
    }

    /**
     * This does not call notifyDataSetChanged, so visible rows keep the old mode until their next
     * redraw.
     */
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isRemovable() {
        return this.removable;
    }

    /**
     * Redraws all rows so their icons switch at once.
     */
    public void invertRemovable() {
        this.removable = !this.isRemovable();
        notifyDataSetChanged();
    }

    static class ViewHolder {
        private TextView labelTitle;
        private ImageView icFavorite;
    }
}
