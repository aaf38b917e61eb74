/*
 * Binds a list of photos to RecyclerView rows showing a thumbnail, file name, size, selection
 * checkbox and an uploaded marker. Selection changes are written back into each Photo and passed
 * to the callback. A tap anywhere on the row toggles the checkbox, so both paths share one
 * listener.
 */
package com.melsadex.ftp.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.melsadex.ftp.R
import com.melsadex.ftp.data.Photo
import java.io.File

class PhotoAdapter(
    private val photos: List<Photo>,
    private val onItemClick: (Photo, Boolean) -> Unit
) : RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder>() {

    inner class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivPhoto: ImageView = itemView.findViewById(R.id.ivPhoto)
        val cbSelect: CheckBox = itemView.findViewById(R.id.cbSelect)
        val tvFilename: TextView = itemView.findViewById(R.id.tvFilename)
        val tvSize: TextView = itemView.findViewById(R.id.tvSize)
        val ivUploaded: ImageView = itemView.findViewById(R.id.ivUploaded)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_photo, parent, false)
        return PhotoViewHolder(view)
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        val photo = photos[position]

        // 加载缩略图
        Glide.with(holder.itemView.context)
            .load(File(photo.path))
            .centerCrop()
            .placeholder(R.drawable.ic_photo_placeholder)
            .into(holder.ivPhoto)

        holder.tvFilename.text = photo.filename
        holder.tvSize.text = photo.getSizeDesc()

        // 选中状态
        holder.cbSelect.setOnCheckedChangeListener(null)
        // The listener was cleared just before this, so setting the state on a recycled holder
        // does not fire the previous row's listener and flip that photo's selection.
        holder.cbSelect.isChecked = photo.selected
        holder.cbSelect.setOnCheckedChangeListener { _, isChecked ->
            photo.selected = isChecked
            onItemClick(photo, isChecked)
        }

        // 已上传标记
        holder.ivUploaded.visibility = if (photo.uploaded) View.VISIBLE else View.GONE

        // 点击整行也切换选中
        holder.itemView.setOnClickListener {
            // Row taps toggle the checkbox instead of the photo, so the model update and callback
            // run only in the checkbox listener.
            holder.cbSelect.isChecked = !holder.cbSelect.isChecked
        }
    }

    override fun getItemCount(): Int = photos.size
}
