/*
 * Backs a list view of the customers in one remittance, one row each with the username and either
 * a formatted price or a cancel button. Callers add customers, set prices by customer id and
 * remove customers, and every change invalidates the view so that all rows are redrawn. Rows reuse
 * recycled views through a holder stored in the view's tag. A row with no positive price shows a
 * cancel button that asks the server to cancel that customer for the current transaction id, and
 * on an "ok" result the customer is removed on the main thread.
 */
package net.calrotia.demo.wallet.ui.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.calrotia.demo.wallet.R;
import net.calrotia.demo.wallet.http.HttpRequest;
import net.calrotia.demo.wallet.http.HttpResponseHandler;
import net.calrotia.demo.wallet.http.JsonData;
import net.calrotia.demo.wallet.util.StringUtils;

/**
 * <p>Remittance Client Adapter</p>
 */
public class RemittanceClientAdapter extends BaseAdapter {

    private final List<Customer> customerList;
    private final String unit;
    private final String format;
    /**
     * Set after construction and only read when a cancel button is clicked, so a click before
     * setTransactionId sends a null id.
     */
    private       String transactionId;

    public RemittanceClientAdapter(String unit, String format) {
        this.unit = unit;
        this.format = format;
        this.customerList = new ArrayList<Customer>();
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }


    /**
     * Returns the adapter's own list, so changes made through it do not notify the view.
     */
    public List<Customer> getList() {
        return customerList;
    }

    public void add(Customer customer) {
        customerList.add(customer);
        notifyDataSetInvalidated();
    }

    /**
     * Only the first customer with a matching id is updated; if no id matches, nothing changes but
     * the view is still redrawn.
     */
    public void setPrice(String customerId, Double price) {
        for(Customer customer:customerList) {
            if(customer.getCustomerId().equals(customerId)) {
                customer.setPrice(price);
                break;
            }
        }
        notifyDataSetInvalidated();
    }

    public void remove(String customerId) {
        for(Customer customer:customerList) {
            if(customer.getCustomerId().equals(customerId)) {
                customerList.remove(customer);
                // Breaking out right after the removal keeps the for-each loop from throwing
                // ConcurrentModificationException on its next step.
                break;
            }
        }
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return customerList.size();
    }

    @Override
    public Object getItem(int position) {
        return customerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable across removals.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        // Child views are looked up only when a row is first inflated; a recycled row reuses the
        // holder kept in its tag.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.remittance_request_item,parent,false);

            holder = new ViewHolder();
            holder.textName  = (TextView)view.findViewById(R.id.user);
            holder.textPrice = (TextView)view.findViewById(R.id.price);
            holder.btnCancel = (Button)view.findViewById(R.id.cancel);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder)convertView.getTag();
        }
        final Customer customer = customerList.get(position);
        String name = customer.getUsername();
        final String customerId = customer.getCustomerId();
        Double price = customer.getPrice();
        holder.textName.setText(name);
        // A null, zero or negative price counts as unpaid, so 0.0 shows the cancel button while
        // 5.0 shows the formatted amount. Both branches set both visibilities because a recycled
        // row keeps the state of the row it showed before.
        if(price != null && price > 0) {
            holder.btnCancel.setVisibility(View.GONE);
            holder.textPrice.setVisibility(View.VISIBLE);
            holder.textPrice.setText(StringUtils.getCurrencyString(unit, format, price));
        } else {
            holder.textPrice.setVisibility(View.GONE);
            holder.btnCancel.setVisibility(View.VISIBLE);
            // The listener is set again on each bind so that it captures this row's customer and
            // not the one the recycled view showed earlier.
            holder.btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The callbacks below run on HttpRequest's worker thread, not on the UI
                    // thread.
                    new HttpRequest().remittanceCancel(transactionId, customerId, new HttpResponseHandler() {
                        @Override
                        public void success(JsonData responseData) {
                            // Any result other than "ok" only logs the server's message and leaves
                            // the row in place.
                            if("ok".equals(responseData.getString("result"))) {
                                // Posts to the main looper so that the list is changed and the
                                // view notified on the UI thread, not on the worker thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Removes by object rather than by position, so it still
                                        // finds the customer if rows shifted while the request was
                                        // running; if the customer is already gone, this only
                                        // redraws.
                                        customerList.remove(customer);
                                        notifyDataSetInvalidated();
                                    }
                                });
                            } else {
                                Log.d("SonicWallet", "error = " + responseData.getString("message"));
                            }
                        }
                        @Override
                        public void failed(Exception exception) {
                            Log.d("SonicWallet", "error = " + exception.getMessage());
                        }
                    });
                }
            });
        }
        return view;
    }

    private class ViewHolder {
        private TextView textName;
        private TextView textPrice;
        private Button btnCancel;
    }
}
