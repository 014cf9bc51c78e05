/*
 * Feeds a RecyclerView with a delivery-mission list. Raw orders become missions, and
 * LuceMissionFeed arranges them into one flat list of section headers, day headers, bulk-accept
 * rows and mission cards. Each row kind has its own holder and bind method. The constructor fixes
 * the item list, today's date and the current minute once, so time labels stay as they were at
 * construction until a new adapter is built. Card buttons hand request ids to the
 * AcceptGroupListener, open ActivityTaskDetail, start a dialer or start a driving route.
 */
package com.cyromex.zingodelivery.ui.Adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cyromex.zingodelivery.Common.CONST;
import com.cyromex.zingodelivery.Common.LuceMissionFeed;
import com.cyromex.zingodelivery.Common.LuceMissionGroups;
import com.cyromex.zingodelivery.Common.LuceMissionPresentation;
import com.cyromex.zingodelivery.Common.LuceStatusTone;
import com.cyromex.zingodelivery.Common.LuceText;
import com.cyromex.zingodelivery.Models.RequestOrderDetailPojo;
import com.cyromex.zingodelivery.R;
import com.cyromex.zingodelivery.ui.ActivityTaskDetail;
import com.cyromex.zingodelivery.ui.LuceChips;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.List;

public class OrderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type ids returned by getItemViewType; SECTION and DAY rows share the section layout,
     * and every other non-BULK kind is drawn as a card.
     */
    private static final int SECTION = 0;
    private static final int BULK = 1;
    private static final int CARD = 2;
    private static final int DAY = 3;

    /**
     * Receives the request ids to accept, both from a bulk row (the whole group) and from a single
     * card in status "2" (a one-element list).
     */
    public interface AcceptGroupListener {
        void acceptGroup(ArrayList<String> requestIds);
    }

    /**
     * Starts as the constructor's context and is replaced by the parent's context in
     * onCreateViewHolder, so later lookups go through the RecyclerView's context.
     */
    private Context mContext;
    /**
     * Built only in the constructor; nothing in this class adds to or removes from it afterwards.
     */
    private final List<LuceMissionFeed.Item> items;
    /**
     * today and nowMinutes are captured once from the same timestamp, so every card's timing and
     * every day title are judged against that one moment.
     */
    private final String today;
    private final int nowMinutes;
    private AcceptGroupListener acceptListener;

    /**
     * Uses the current clock and no active tab, which takes the untabbed LuceMissionFeed.build
     * path.
     */
    public OrderListAdapter(Context context, List<RequestOrderDetailPojo.orders> list) {
        this(context, list, null, System.currentTimeMillis());
    }

    public OrderListAdapter(Context context, List<RequestOrderDetailPojo.orders> list,
                            LuceMissionFeed.Tab activeTab, long now) {
        mContext = context;
        List<LuceMissionGroups.Mission> missions = missions(list);
        today = LuceMissionFeed.today(now);
        nowMinutes = LuceMissionFeed.minutesOfDay(now);
        // A null tab selects the one-argument build; otherwise today and the tab are passed so the
        // feed can be built for that tab.
        items = activeTab == null
                ? LuceMissionFeed.build(missions)
                : LuceMissionFeed.build(missions, today, activeTab);
    }

    /**
     * Null order entries are skipped and a null list gives an empty result. Only the first address
     * of each order is used. The order itself is stored as the mission's source, and
     * onBindViewHolder later casts it back to an order.
     */
    public static List<LuceMissionGroups.Mission> missions(List<RequestOrderDetailPojo.orders> orders) {
        List<LuceMissionGroups.Mission> missions = new ArrayList<>();
        if (orders == null) return missions;
        for (RequestOrderDetailPojo.orders order : orders) {
            if (order == null) continue;
            // An empty or null list leaves the address null, and both address fields then go in
            // as null.
            RequestOrderDetailPojo.AddressDetail address = order.getAddressDetail() != null &&
                    !order.getAddressDetail().isEmpty()
                    ? order.getAddressDetail().get(0) : null;
            missions.add(new LuceMissionGroups.Mission(
                    order.getRequestId(),
                    order.getRequest_status(),
                    order.getRestaurantDetail() == null
                            ? null
                            : order.getRestaurantDetail().getRestaurantName(),
                    address == null ? null : address.getSAddress(),
                    order.getScheduledAt(),
                    order.getScheduledTime(),
                    order));
        }
        return missions;
    }

    /**
     * May be set or replaced after binding, because the click handlers read the field when
     * clicked, not when bound. Without a listener, bulk accept buttons are hidden on their next
     * bind.
     */
    public void setAcceptGroupListener(AcceptGroupListener listener) {
        acceptListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The case labels name item kinds, while the returned values are this adapter's int
        // constants; any kind not listed falls to CARD.
        switch (items.get(position).kind) {
            case SECTION:
                return SECTION;
            case BULK:
                return BULK;
            case DAY:
                return DAY;
            default:
                return CARD;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Taking the parent's context here means colors, strings and dp conversions in the bind
        // methods use the RecyclerView's context.
        mContext = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (viewType == SECTION || viewType == DAY) {
            return new SectionHolder(inflater.inflate(R.layout.list_mission_section, parent, false));
        }
        if (viewType == BULK) {
            return new BulkHolder(inflater.inflate(R.layout.list_mission_bulk, parent, false));
        }
        return new ViewHolder(inflater.inflate(R.layout.list_mission_card, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LuceMissionFeed.Item item = items.get(position);
        // Dispatch is by holder class, not by view type, so DAY and SECTION items both go through
        // bindSection. A card always casts mission.source back to an order.
        if (holder instanceof SectionHolder) {
            bindSection((SectionHolder) holder, item, position);
        } else if (holder instanceof BulkHolder) {
            bindBulk((BulkHolder) holder, item);
        } else {
            // A card is treated as part of the day view when its item carries a day; bindMission
            // uses this to relabel accepted missions.
            bindMission((ViewHolder) holder,
                    (RequestOrderDetailPojo.orders) item.mission.source,
                    item.day != null);
        }
    }

    private void bindSection(SectionHolder holder, LuceMissionFeed.Item item, int position) {
        // Day headers get a title computed relative to today; other headers use the section's own
        // title.
        String title = item.kind == LuceMissionFeed.Kind.DAY
                ? LuceMissionFeed.dayTitle(item.day, today)
                : item.section.title;
        // Two spaces separate the title from the count, and only the count is tinted. For example,
        // a title "Oggi" with count 3 shows "Oggi  3" with the "3" in the secondary color.
        SpannableStringBuilder text = new SpannableStringBuilder(title).append("  ");
        int start = text.length();
        text.append(String.valueOf(item.count));
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.luce_secondary)),
                start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.title.setText(text);
        // Screen readers get a pluralised phrase for day headers and "title, count" for other
        // sections, instead of the raw double-spaced text.
        holder.title.setContentDescription(item.kind == LuceMissionFeed.Kind.DAY
                ? mContext.getResources().getQuantityString(
                R.plurals.luce_day_missions, item.count, title, item.count)
                : title + ", " + item.count);
        // The first row gets 6dp of top padding and every later header 22dp. It is set on each
        // bind because recycled holders keep padding from their previous position.
        holder.title.setPadding(holder.title.getPaddingLeft(), dp(position == 0 ? 6 : 22),
                holder.title.getPaddingRight(), holder.title.getPaddingBottom());
    }

    /**
     * Shows the group size, the shared pickup place with its time window when the window text is
     * not empty, and an accept button for the group's ids.
     */
    private void bindBulk(BulkHolder holder, LuceMissionFeed.Item item) {
        LuceMissionGroups.Group group = item.group;
        holder.title.setText(mContext.getString(R.string.luce_bulk_title, item.count));
        String window = LuceMissionFeed.window(group.window);
        String place = safeText(group.pickupName, "Stesso ritiro");
        holder.place.setText(window.isEmpty() ? place : place + ", " + window);
        // Copied once per bind, so the click listener sends the ids that were current when this
        // row was bound.
        ArrayList<String> toAccept = new ArrayList<>(group.toAccept());
        holder.accept.setVisibility(acceptListener != null ? View.VISIBLE : View.GONE);
        holder.accept.setContentDescription(
                mContext.getString(R.string.luce_accept_group, toAccept.size()));
        holder.accept.setOnClickListener(view -> {
            // Checked again at click time because the listener may be cleared after binding.
            if (acceptListener != null) acceptListener.acceptGroup(toAccept);
        });
    }

    /**
     * Every visual property is set on both sides of each branch because card holders are recycled.
     * A property set in only one branch would leak into the next mission shown in that holder.
     */
    private void bindMission(ViewHolder holder, RequestOrderDetailPojo.orders data, boolean groupedByDay) {
        RequestOrderDetailPojo.AddressDetail address = firstAddress(data);
        RequestOrderDetailPojo.RequestDetail detail = data.getRequestDetail();
        String status = data.getRequest_status() == null ? "" : data.getRequest_status().trim();
        // Statuses "5" and "6" switch the pickup block to its done style and turn off pickup facts
        // in facts().
        boolean pickedUp = "5".equals(status) || "6".equals(status);
        holder.status.setText(LuceMissionPresentation.status(status));
        LuceChips.status(holder.status, status);
        // Only in the day view does status "3" get the accepted label and neutral tone; elsewhere
        // the default status text and chip from LuceChips stay.
        boolean accepted = groupedByDay && "3".equals(status);
        if (accepted) {
            holder.status.setText(R.string.luce_status_accepted);
            LuceChips.apply(holder.status, LuceStatusTone.NEUTRAL);
        }

        holder.code.setText(LuceText.shortCode(LuceMissionPresentation.reference(data.getOrderId())));
        // When pay() returns null, the pay label is hidden, and the accessibility text below
        // leaves out the compensation part.
        String pay = LuceMissionFeed.pay(detail == null ? null : detail.getCompensation());
        holder.pay.setText(pay);
        holder.pay.setVisibility(pay == null ? View.GONE : View.VISIBLE);

        LuceMissionFeed.Timing timing = LuceMissionFeed.timing(
                status, data.getScheduledAt(), data.getScheduledTime(), today, nowMinutes);
        holder.when.setText(timing.main);
        // Late missions turn both time lines to the warning color; otherwise the main line is
        // primary and the sub line secondary.
        holder.when.setTextColor(ContextCompat.getColor(mContext,
                timing.late ? R.color.luce_warning : R.color.luce_primary));
        holder.whenSub.setText(timing.sub);
        holder.whenSub.setTextColor(ContextCompat.getColor(mContext,
                timing.late ? R.color.luce_warning : R.color.luce_secondary));

        String restaurant = data.getRestaurantDetail() == null ? null : data.getRestaurantDetail().getRestaurantName();
        String pickupAddress = address == null ? null : address.getSAddress();
        // The name falls back from restaurant name to the street of the pickup address, then to a
        // fixed label; safeText treats null, blank and the literal "null" as missing.
        holder.pickupName.setText(safeText(restaurant, safeText(LuceText.street(pickupAddress), "Punto di ritiro")));
        if (pickedUp) {
            holder.pickupDot.setBackgroundResource(R.drawable.luce_dot_done);
            holder.pickupDot.setText("✓");
            holder.pickupDot.setTextColor(ContextCompat.getColor(mContext, R.color.luce_success));
            holder.pickupLabel.setText(R.string.luce_card_picked);
            holder.pickupName.setTextColor(ContextCompat.getColor(mContext, R.color.luce_secondary));
            holder.pickupName.setTextSize(14);
            String city = LuceText.city(pickupAddress);
            // Once picked up, the pickup block shrinks to one line: the name plus the city when
            // there is one, with the separate place line hidden.
            if (!city.isEmpty()) holder.pickupName.setText(holder.pickupName.getText() + ", " + city);
            holder.pickupPlace.setVisibility(View.GONE);
        } else {
            holder.pickupDot.setBackgroundResource(R.drawable.luce_dot_pickup);
            holder.pickupDot.setText("R");
            holder.pickupDot.setTextColor(ContextCompat.getColor(mContext, R.color.luce_surface));
            holder.pickupLabel.setText("Ritiro");
            holder.pickupName.setTextColor(ContextCompat.getColor(mContext, R.color.luce_primary));
            holder.pickupName.setTextSize(16);
            holder.pickupPlace.setText(placeLine(pickupAddress));
            // The place line is hidden when placeLine yields empty text, so no blank row is left.
            holder.pickupPlace.setVisibility(holder.pickupPlace.getText().length() == 0
                    ? View.GONE : View.VISIBLE);
        }

        String deliveryAddress = address == null ? null : address.getDAddress();
        holder.street.setText(safeText(LuceText.street(deliveryAddress), "Indirizzo di consegna non disponibile"));
        String city = LuceText.city(deliveryAddress);
        String person = LuceText.person(data.getUserDetail() == null ? null : data.getUserDetail().getName());
        // Shows "city, person", or just whichever one is non-empty; when both are empty the line
        // is hidden below.
        holder.city.setText(city.isEmpty() ? person : person.isEmpty() ? city : city + ", " + person);
        holder.city.setVisibility(holder.city.getText().length() == 0 ? View.GONE : View.VISIBLE);

        LuceMissionFeed.Facts facts = LuceMissionFeed.facts(
                detail == null ? null : detail.getPackageType(),
                detail == null ? null : detail.getPickupInst(),
                detail == null ? null : detail.getDropInst(),
                detail == null ? null : detail.getInstruction(),
                !pickedUp);
        // Clears chips from the holder's previous binding before adding this mission's tags.
        holder.tags.removeAllViews();
        for (String label : facts.tags) holder.tags.addView(tag(label));
        holder.tags.setVisibility(facts.tags.isEmpty() ? View.GONE : View.VISIBLE);
        holder.note.setText(facts.note);
        holder.note.setVisibility(facts.note.isEmpty() ? View.GONE : View.VISIBLE);

        // Does nothing for a missing or blank request id, the same case in which the action button
        // is disabled. Coordinates and user id are added only when their source objects exist.
        View.OnClickListener openTask = view -> {
            if (data.getRequestId() == null || data.getRequestId().trim().isEmpty()) return;
            RequestOrderDetailPojo.AddressDetail details = firstAddress(data);
            Intent intent = new Intent(mContext, ActivityTaskDetail.class);
            intent.putExtra(CONST.Params.request_id, data.getRequestId());
            intent.putExtra("STATUS", data.getRequest_status());
            if (details != null) {
                intent.putExtra("ResLat", details.getSLat());
                intent.putExtra("RestLong", details.getSLng());
                intent.putExtra("UserLat", details.getDLat());
                intent.putExtra("UserLong", details.getDLng());
            }
            if (data.getUserDetail() != null) {
                intent.putExtra("requestedUserId", data.getUserDetail().getId());
            }
            mContext.startActivity(intent);
        };
        holder.cardRoot.setOnClickListener(openTask);
        String orderDistance = address == null ? null : LuceMissionFeed.distance(
                address.getSLat(), address.getSLng(), address.getDLat(), address.getDLng());
        holder.meta.setText(orderDistance);
        // Reset before the status switch, because bindCall may show the call button and the meta
        // view is then hidden below.
        holder.meta.setVisibility(View.VISIBLE);
        // Hidden by default; only bindCall makes it visible, and only for a usable phone number.
        holder.call.setVisibility(View.GONE);
        holder.action.setEnabled(data.getRequestId() != null && !data.getRequestId().trim().isEmpty());

        // Status "2" accepts or opens the task. "3" in the day view offers a pickup call and opens
        // the task. Any other "3" falls through into the "5" branch, which navigates to the
        // pickup. "5" calls the recipient and navigates to the delivery. Every other status,
        // including "6", just opens the task.
        switch (status) {
            case "2":
                holder.action.setText(R.string.luce_card_accept);
                holder.action.setOnClickListener(view -> {
                    // With a listener and an id, the single trimmed id is sent as a one-element
                    // group; without either, the card acts like a tap that opens the task.
                    if (acceptListener != null && data.getRequestId() != null) {
                        ArrayList<String> ids = new ArrayList<>();
                        ids.add(data.getRequestId().trim());
                        acceptListener.acceptGroup(ids);
                    } else {
                        openTask.onClick(view);
                    }
                });
                break;
            case "3":
                // Accepted missions in the day view offer a call to the pickup and open the task;
                // otherwise they fall through to navigation.
                if (accepted) {
                    bindCall(holder,
                            data.getRestaurantDetail() == null ? null : data.getRestaurantDetail().getPhone(),
                            R.string.luce_call_pickup);
                    holder.action.setText(R.string.luce_card_open);
                    holder.action.setOnClickListener(openTask);
                    break;
                }
            case "5":
                // status is "3" only when falling through from the non-day accepted case, so
                // pickup phone and pickup coordinates pair with "3", and recipient phone and
                // delivery coordinates pair with "5".
                String phone = "3".equals(status)
                        ? data.getRestaurantDetail() == null ? null : data.getRestaurantDetail().getPhone()
                        : data.getUserDetail() == null ? null : data.getUserDetail().getPhone();
                bindCall(holder, phone, "3".equals(status)
                        ? R.string.luce_call_pickup : R.string.luce_call_recipient);
                holder.action.setText(R.string.luce_card_navigate);
                holder.action.setOnClickListener(view -> navigate("3".equals(status), data, address));
                break;
            default:
                holder.action.setText(R.string.luce_card_open);
                holder.action.setOnClickListener(openTask);
                break;
        }
        // INVISIBLE rather than GONE keeps the meta view's space, so the layout does not shift
        // when the call button appears.
        if (holder.call.getVisibility() == View.VISIBLE) holder.meta.setVisibility(View.INVISIBLE);
        if (orderDistance == null && holder.call.getVisibility() != View.VISIBLE) holder.meta.setText("");
        // Built last so it reads the final texts, including the relabelled status and the
        // city-appended pickup name.
        holder.cardRoot.setContentDescription(holder.status.getText() + ", "
                + holder.code.getText() + ". "
                + LuceMissionPresentation.formattedSchedule(data.getScheduledAt(), data.getScheduledTime())
                + ". Ritiro " + holder.pickupName.getText()
                + ". Consegna " + holder.street.getText() + ", " + holder.city.getText()
                + (pay == null ? "" : ". Compenso " + pay));
    }

    private void bindCall(ViewHolder holder, String phone, int titleRes) {
        String value = phone == null ? "" : phone.trim();
        // A blank number or the literal text "null" leaves the call button hidden, as reset by
        // bindMission.
        if (value.isEmpty() || "null".equalsIgnoreCase(value)) return;
        holder.call.setVisibility(View.VISIBLE);
        holder.call.setContentDescription(mContext.getString(titleRes));
        holder.call.setOnClickListener(view -> {
            try {
                // ACTION_DIAL only opens the dialer with the number filled in; a device without a
                // dialer gets a toast instead of a crash.
                mContext.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + value)));
            } catch (ActivityNotFoundException error) {
                Toast.makeText(mContext, "Nessuna app per le chiamate", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void navigate(boolean pickup, RequestOrderDetailPojo.orders data,
                          RequestOrderDetailPojo.AddressDetail address) {
        String query = "";
        if (address != null) {
            double lat = pickup ? address.getSLat() : address.getDLat();
            double lng = pickup ? address.getSLng() : address.getDLng();
            // A 0,0 position is treated as missing and replaced by the address text. For example,
            // delivery coordinates 45.1 and 9.2 give the query "45.1,9.2", while 0 and 0 use
            // getDAddress instead.
            query = lat == 0 && lng == 0
                    ? safeText(pickup ? address.getSAddress() : address.getDAddress(), "")
                    : lat + "," + lng;
        }
        // With no coordinates and no address text, only a toast is shown and no intent is sent.
        if (query.isEmpty()) {
            Toast.makeText(mContext, pickup ? "Indirizzo di ritiro non disponibile"
                    : "Indirizzo di consegna non disponibile", Toast.LENGTH_SHORT).show();
            return;
        }
        Uri uri = Uri.parse("https://www.google.com/maps/dir/?api=1&destination="
                + Uri.encode(query) + "&travelmode=driving");
        // The Maps app package is tried first; if it is missing, the same URL goes to any handler,
        // and a toast is shown only when neither exists.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage("com.google.android.apps.maps");
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException error) {
            try {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException second) {
                Toast.makeText(mContext, "Nessuna app di navigazione", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds a single-line chip for one fact label, with a fixed text color, a neutral background
     * and 8dp by 4dp padding.
     */
    private TextView tag(String label) {
        TextView tag = new TextView(mContext);
        tag.setText(label);
        tag.setTextSize(13);
        tag.setTextColor(0xFF3A4450);
        tag.setBackgroundResource(R.drawable.luce_chip_neutral);
        tag.setPadding(dp(8), dp(4), dp(8), dp(4));
        tag.setMaxLines(1);
        return tag;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel; at density 2.75, 22dp gives 60.5, which rounds to 61.
        return Math.round(value * mContext.getResources().getDisplayMetrics().density);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Rebinds the existing rows only; items, today and nowMinutes are fixed at construction, so
     * new orders or a new time need a new adapter.
     */
    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    private static String placeLine(String address) {
        String street = LuceText.street(address);
        String city = LuceText.city(address);
        // Returns the street alone when there is no city, otherwise "street, city".
        return city.isEmpty() ? street : street + ", " + city;
    }

    private RequestOrderDetailPojo.AddressDetail firstAddress(RequestOrderDetailPojo.orders data) {
        // Same first-address rule as missions(); a null order or an empty address list returns
        // null.
        return data != null && data.getAddressDetail() != null && !data.getAddressDetail().isEmpty()
                ? data.getAddressDetail().get(0) : null;
    }

    private String safeText(String value, String fallback) {
        // Returns the trimmed value, or the fallback when the value is null, blank or the word
        // "null" in any letter case.
        return value == null || value.trim().length() == 0 || "null".equalsIgnoreCase(value.trim())
                ? fallback : value.trim();
    }

    /**
     * Holds the views of one mission card; cardRoot is the card root, which takes the tap that
     * opens the task and carries the spoken summary.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final View cardRoot;
        final TextView status;
        final TextView code;
        final TextView pay;
        final TextView when;
        final TextView whenSub;
        final TextView pickupDot;
        final TextView pickupLabel;
        final TextView pickupName;
        final TextView pickupPlace;
        final TextView street;
        final TextView city;
        final TextView note;
        final TextView meta;
        final ChipGroup tags;
        final Button call;
        final Button action;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            cardRoot = itemView.findViewById(R.id.luce_card_root);
            status = itemView.findViewById(R.id.luce_card_status);
            code = itemView.findViewById(R.id.luce_card_code);
            pay = itemView.findViewById(R.id.luce_card_pay);
            when = itemView.findViewById(R.id.luce_card_when);
            whenSub = itemView.findViewById(R.id.luce_card_when_sub);
            pickupDot = itemView.findViewById(R.id.luce_card_pickup_dot);
            pickupLabel = itemView.findViewById(R.id.luce_card_pickup_label);
            pickupName = itemView.findViewById(R.id.luce_card_pickup_name);
            pickupPlace = itemView.findViewById(R.id.luce_card_pickup_place);
            street = itemView.findViewById(R.id.luce_card_street);
            city = itemView.findViewById(R.id.luce_card_city);
            note = itemView.findViewById(R.id.luce_card_note);
            meta = itemView.findViewById(R.id.luce_card_meta);
            tags = itemView.findViewById(R.id.luce_card_tags);
            call = itemView.findViewById(R.id.luce_card_call);
            action = itemView.findViewById(R.id.luce_card_action);
        }
    }

    /**
     * Used for both section and day headers, which share one layout and one title view.
     */
    static class SectionHolder extends RecyclerView.ViewHolder {
        final TextView title;

        SectionHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.luce_section_title);
        }
    }

    /**
     * Holds the group title, the pickup place with its window, and the group accept button.
     */
    static class BulkHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView place;
        final Button accept;

        BulkHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.luce_bulk_title);
            place = itemView.findViewById(R.id.luce_bulk_place);
            accept = itemView.findViewById(R.id.luce_bulk_accept);
        }
    }
}
