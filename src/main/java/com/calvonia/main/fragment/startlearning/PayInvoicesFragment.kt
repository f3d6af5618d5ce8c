/*
 * Shows a paged list of purchase records in a recycler view. The first page comes in through the
 * "key_model" argument that newInstance stores, and it seeds the adapter before any request runs.
 * Later pages arrive as messages in updateView: code 80 replaces the list and code 81 appends to
 * it. Each incoming page replaces model, so hasMore always reflects the latest response.
 * onRetryLoad asks helper.loadPayInvoices for more, using the number of items already shown as the
 * offset.
 */
package com.calvonia.main.fragment.startlearning

import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.calvonia.base.activity.BaseActivity
import com.calvonia.main.adapter.PayInvoicesAdapter
import com.calvonia.main.model.PayInvoiceRecordModel
import com.calvonia.order.model.Recommends
import com.util.string.GsonKit

class PayInvoicesFragment : BaseListFragment() {

    private var model: PayInvoiceRecordModel? = null
    private var autoLoad = true
    private lateinit var curAdapter: PayInvoicesAdapter

    override fun getMContext(): BaseActivity = activity as BaseActivity

    /**
     * This is false until a model exists, and also false when the server leaves has_more null.
     */
    override fun hasMore(): Boolean = model?.has_more ?: false

    override fun isLoadMoreAllowed(): Boolean = autoLoad

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads back the Parcelable that newInstance stored. The value is null if the fragment was
        // built without that argument, and the adapter then starts empty.
        model = arguments?.get("key_model") as PayInvoiceRecordModel?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // The ArrayList constructor copies buy_record, so addData later grows the adapter's own
        // list rather than the model's. A null model or a null buy_record gives an empty list.
        curAdapter = PayInvoicesAdapter(ArrayList(model?.buy_record ?: ArrayList()),
                getProgressBarId(), getTipsViewId())
        curAdapter.setOnItemClickListener { adapter, _, position ->
            (adapter as? PayInvoicesAdapter)?.data?.let {
                // Rows without an id are ignored. A missing type or lecture_mode is passed as "".
                it[position]?.id?.let { id ->
                    jump(id, it[position]?.type ?: "", it[position]?.lecture_mode ?: "")
                }
            }
        }

        topRecyclerView.adapter = curAdapter
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onReload()
    }

    override fun onRetryLoad() {
        super.onRetryLoad()
        // The offset is the count of rows already loaded. For example, 13 rows on screen means the
        // request starts at offset 13.
        helper.loadPayInvoices(curAdapter.data.size)
    }

    override fun updateView(message: Message) {
        super.updateView(message)
        when (message.what) {
            // first page of purchase records
            80 -> {
                model = message.obj as PayInvoiceRecordModel
                curAdapter.setNewData(model?.buy_record)
                updateTopLoadMore(false, true)
            }

            // further page of purchase records
            81 -> {
                model = message.obj as PayInvoiceRecordModel
                // A null buy_record appends an empty list, so the rows already shown stay
                // unchanged.
                curAdapter.addData(ArrayList(model?.buy_record ?: ArrayList()))
                updateTopLoadMore(false, true)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    companion object {
        fun newInstance(model: PayInvoiceRecordModel, recommends: Recommends?): PayInvoicesFragment {
            val bundle = Bundle()
            bundle.putParcelable("key_model", model)
            // The recommendations are stored as a JSON string under "key_recommend", and only when
            // they are not null.
            if (recommends != null) bundle.putString("key_recommend", GsonKit.objectToJson(recommends))
            val fragment = PayInvoicesFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

}
