/*
 * Groups media entries: the main list is non-nullable and starts empty, while the other three
 * lists default to null.
 */
package com.ad.core.adFetcher.model

data class MediaFiles @JvmOverloads constructor(
    var mediaFileList: List<MediaFile> = ArrayList(),
    var mezzanineList: List<Mezzanine>? = null,
    var interactiveCreativeFileList: List<InteractiveCreativeFile>? = null,
    var closedCaptionFileList: List<ClosedCaptionFile>? = null,
    override var xmlString: String? = null
) : VastDataClassInterface
