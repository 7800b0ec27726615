/*
 * Shows a list of numbers as two-digit grid labels and marks at most one cell as selected. A view
 * is inflated only when no recycled view is supplied, and its holder is kept in the view's tag for
 * reuse. Changing the selection redraws the grid so that each cell's selected state follows the
 * stored position.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.mojoxing.light.R

class ChooseVoiceGridAdapter(
    val context: Context,
    val numbers: List<Int>
) : BaseAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * -1 means nothing is selected, so selectedNumber stays null until a valid position is set.
     */
    private var selectedPosition: Int = -1

    val selectedNumber
        get() = numbers.getOrNull(selectedPosition)

    fun setSelectedPosition(position: Int) {
        // Setting the same position again skips the redraw.
        if (selectedPosition != position) {
            selectedPosition = position
            notifyDataSetChanged()
        }
    }

    override fun getCount(): Int {
        return numbers.size
    }

    override fun getItem(position: Int): Any? {
        return numbers.getOrNull(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            view = inflater.inflate(R.layout.grid_item, parent, false)
            holder = ViewHolder(view.findViewById<TextView>(R.id.item_text)!!)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        // For example, 7 shows as "07", while 123 keeps all three digits.
        holder.textView.text = String.format("%02d", numbers[position])
        holder.textView.isSelected = selectedPosition == position

        return view
    }

    data class ViewHolder(val textView: TextView)
}
