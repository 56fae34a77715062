package com.obleno.obfuscated.handler

import com.ad.core.adFetcher.model.Ad
import com.ad.core.adFetcher.model.AdParameters
import com.ad.core.adFetcher.model.AdSystem
import com.ad.core.adFetcher.model.Advertiser
import com.ad.core.adFetcher.model.BlockedAdCategories
import com.ad.core.adFetcher.model.Category
import com.ad.core.adFetcher.model.ClickThrough
import com.ad.core.adFetcher.model.ClickTracking
import com.ad.core.adFetcher.model.ClosedCaptionFile
import com.ad.core.adFetcher.model.CompanionAds
import com.ad.core.adFetcher.model.CompanionVast
import com.ad.core.adFetcher.model.Creative
import com.ad.core.adFetcher.model.CreativeExtension
import com.ad.core.adFetcher.model.CustomClick
import com.ad.core.adFetcher.model.ExecutableResource
import com.ad.core.adFetcher.model.IconClickTracking
import com.ad.core.adFetcher.model.IconClicks
import com.ad.core.adFetcher.model.Impression
import com.ad.core.adFetcher.model.InLine
import com.ad.core.adFetcher.model.InteractiveCreativeFile
import com.ad.core.adFetcher.model.JavaScriptResource
import com.ad.core.adFetcher.model.Linear
import com.ad.core.adFetcher.model.MediaFile
import com.ad.core.adFetcher.model.MediaFiles
import com.ad.core.adFetcher.model.Mezzanine
import com.ad.core.adFetcher.model.NonLinear
import com.ad.core.adFetcher.model.NonLinearAds
import com.ad.core.adFetcher.model.Pricing
import com.ad.core.adFetcher.model.StaticResource
import com.ad.core.adFetcher.model.Survey
import com.ad.core.adFetcher.model.Tracking
import com.ad.core.adFetcher.model.TrackingVerification
import com.ad.core.adFetcher.model.UniversalAdId
import com.ad.core.adFetcher.model.VastContainer
import com.ad.core.adFetcher.model.VastExtension
import com.ad.core.adFetcher.model.VastIcon
import com.ad.core.adFetcher.model.Verification
import com.ad.core.adFetcher.model.VideoClicks
import com.ad.core.adFetcher.model.Wrapper
import com.ad.core.adFetcher.model.ViewableImpression
import com.obleno.obfuscated.ad.parseToDurationInDouble
import com.obleno.obfuscated.ad.toBooleanPermissive

// Maps VAST 2.0-4.x and DAAST elements onto the VAST model; absent lists stay null.

private fun XmlNode.int(name: String) = attr(name)?.trim()?.toIntOrNull()
private fun XmlNode.bool(name: String) = attr(name)?.toBooleanPermissive()

internal fun XmlNode.toVastContainer() = VastContainer(
    ads = listOrNull("Ad") { toAd() },
    version = attr("version"),
    errorList = listOrNull("Error") { text }
)

internal fun XmlNode.toAd() = Ad(
    id = attr("id"),
    sequence = int("sequence"),
    adType = attr("adType"),
    inLine = child("InLine")?.toInLine(),
    wrapper = child("Wrapper")?.toWrapper()
)

private fun XmlNode.toInLine() = InLine(
    errors = listOrNull("Error") { text },
    extensions = child("Extensions")?.all("Extension")?.mapTo(mutableListOf()) { it.toExtension() },
    description = child("Description")?.text,
    categories = listOrNull("Category") { Category(text, attr("authority")) },
    advertiser = child("Advertiser")?.let { Advertiser(it.text, it.attr("id")) },
    pricing = child("Pricing")?.toPricing(),
    expires = child("Expires")?.text?.toIntOrNull(),
    survey = child("Survey")?.let { Survey(it.text, it.attr("type")) },
    viewableImpression = child("ViewableImpression")?.toViewableImpression(),
    adVerifications = child("AdVerifications")?.listOrNull("Verification") { toVerification() },
    adSystem = child("AdSystem")?.let { AdSystem(it.text, it.attr("version")) },
    impressions = all("Impression").mapTo(mutableListOf()) { Impression(it.text, it.attr("id")) },
    creatives = child("Creatives")?.all("Creative")?.mapTo(mutableListOf()) { it.toCreative() } ?: mutableListOf(),
    adTitle = child("AdTitle")?.text,
    adServingId = child("AdServingId")?.text
)

private fun XmlNode.toWrapper() = Wrapper(
    adSystem = child("AdSystem")?.let { AdSystem(it.text, it.attr("version")) },
    pricing = child("Pricing")?.toPricing(),
    viewableImpression = child("ViewableImpression")?.toViewableImpression(),
    vastAdTagUri = child("VASTAdTagURI")?.text ?: "",
    impressions = listOrNull("Impression") { Impression(text, attr("id")) },
    errors = listOrNull("Error") { text },
    adVerifications = child("AdVerifications")?.listOrNull("Verification") { toVerification() },
    creatives = child("Creatives")?.all("Creative")?.map { it.toCreative() },
    extensions = child("Extensions")?.all("Extension")?.map { it.toExtension() },
    blockedAdCategories = listOrNull("BlockedAdCategories") { BlockedAdCategories(attr("authority"), text) },
    followAdditionalWrappers = bool("followAdditionalWrappers") ?: true,
    allowMultipleAds = bool("allowMultipleAds") ?: false,
    fallbackOnNoAd = bool("fallbackOnNoAd")
)

private fun XmlNode.toPricing() = Pricing(text.toBigDecimalOrNull(), attr("model"), attr("currency"))

private fun XmlNode.toViewableImpression() = ViewableImpression(
    viewable = all("Viewable").map { it.text },
    notViewable = all("NotViewable").map { it.text },
    viewUndetermined = all("ViewUndetermined").map { it.text },
    viewableImpressionId = attr("id")
)

private fun XmlNode.toCreative() = Creative(
    creativeId = attr("id"),
    adId = attr("adId"),
    sequence = int("sequence"),
    apiFramework = attr("apiFramework"),
    universalAdId = child("UniversalAdId")?.let {
        UniversalAdId(it.text.ifEmpty { UniversalAdId.UNIVERSAL_AD_ID_UNKNOWN }, it.attr("idRegistry") ?: UniversalAdId.ID_REGISTRY_UNKNOWN)
    },
    creativeExtensions = child("CreativeExtensions")?.all("CreativeExtension")?.map {
        CreativeExtension(it.text, it.attr("type"), it.attributes)
    },
    linear = child("Linear")?.toLinear(),
    nonLinearAds = child("NonLinearAds")?.let {
        NonLinearAds(it.listOrNull("NonLinear") { toNonLinear() }, it.child("TrackingEvents")?.toTrackings())
    },
    companionAds = child("CompanionAds")?.let {
        CompanionAds(it.attr("required"), it.listOrNull("Companion") { toCompanion() })
    }
)

private fun XmlNode.toTrackings() = listOrNull("Tracking") { Tracking(text, attr("event"), attr("offset")) }

private fun XmlNode.toAdParameters() = AdParameters(text, bool("xmlEncoded"))

private fun XmlNode.toLinear() = Linear(
    skipoffset = attr("skipoffset"),
    duration = child("Duration")?.text?.parseToDurationInDouble(),
    mediaFiles = child("MediaFiles")?.toMediaFiles(),
    adParameters = child("AdParameters")?.toAdParameters(),
    trackingEvents = child("TrackingEvents")?.toTrackings(),
    videoClicks = child("VideoClicks")?.let {
        VideoClicks(
            clickThrough = it.child("ClickThrough")?.let { click -> ClickThrough(click.attr("id"), click.text) },
            clickTrackingList = it.listOrNull("ClickTracking") { ClickTracking(text, attr("id")) },
            customClicks = it.listOrNull("CustomClick") { CustomClick(text, attr("id")) }
        )
    },
    icons = child("Icons")?.listOrNull("Icon") { toIcon() }
)

private fun XmlNode.toMediaFiles() = MediaFiles(
    mediaFileList = all("MediaFile").map {
        MediaFile(
            value = it.text, delivery = it.attr("delivery") ?: "", type = it.attr("type") ?: "",
            width = it.int("width"), height = it.int("height"), codec = it.attr("codec"), id = it.attr("id"),
            bitrate = it.int("bitrate"), minBitrate = it.int("minBitrate"), maxBitrate = it.int("maxBitrate"),
            scalable = it.bool("scalable"), maintainAspectRatio = it.bool("maintainAspectRatio"),
            apiFramework = it.attr("apiFramework"), fileSize = it.int("fileSize"), mediaType = it.attr("mediaType")
        )
    },
    mezzanineList = listOrNull("Mezzanine") {
        Mezzanine(text, attr("delivery"), attr("type"), int("width"), int("height"), attr("codec"), attr("id"),
            int("fileSize"), attr("mediaType"))
    },
    interactiveCreativeFileList = listOrNull("InteractiveCreativeFile") {
        InteractiveCreativeFile(text, attr("type"), attr("apiFramework"), bool("variableDuration"))
    },
    closedCaptionFileList = child("ClosedCaptionFiles")?.listOrNull("ClosedCaptionFile") {
        ClosedCaptionFile(text, attr("type"), attr("language"))
    }
)

private fun XmlNode.staticResources() = listOrNull("StaticResource") { StaticResource(text, attr("creativeType")) }

private fun XmlNode.toNonLinear() = NonLinear(
    staticResources = staticResources(),
    iFrameResources = listOrNull("IFrameResource") { text },
    htmlResources = listOrNull("HTMLResource") { text },
    adParameters = child("AdParameters")?.toAdParameters(),
    nonLinearClickThrough = child("NonLinearClickThrough")?.text,
    nonLinearClickTrackingList = listOrNull("NonLinearClickTracking") { ClickTracking(text, attr("id")) },
    id = attr("id"), width = int("width"), height = int("height"),
    expandedWidth = int("expandedWidth"), expandedHeight = int("expandedHeight"),
    scalable = bool("scalable"), maintainAspectRatio = bool("maintainAspectRatio"), apiFramework = attr("apiFramework"),
    minSuggestedDuration = attr("minSuggestedDuration")?.parseToDurationInDouble()
)

private fun XmlNode.toCompanion() = CompanionVast(
    staticResources = staticResources(),
    iFrameResources = listOrNull("IFrameResource") { text },
    htmlResources = listOrNull("HTMLResource") { text },
    adParameters = child("AdParameters")?.toAdParameters(),
    altText = child("AltText")?.text,
    companionClickThrough = child("CompanionClickThrough")?.text,
    companionClickTracking = listOrNull("CompanionClickTracking") { ClickTracking(text, attr("id")) },
    trackingEvents = child("TrackingEvents")?.toTrackings(),
    width = int("width"), height = int("height"), id = attr("id"),
    assetWidth = int("assetWidth"), assetHeight = int("assetHeight"),
    expandedWidth = int("expandedWidth"), expandedHeight = int("expandedHeight"),
    apiFramework = attr("apiFramework"), adSlotId = attr("adSlotId"),
    pxRatio = attr("pxratio")?.toBigDecimalOrNull(),
    renderingMode = attr("renderingMode") ?: "default"
)

private fun XmlNode.toIcon() = VastIcon(
    iconViewTrackingList = listOrNull("IconViewTracking") { text },
    staticResources = staticResources(),
    iFrameResources = listOrNull("IFrameResource") { text },
    htmlResources = listOrNull("HTMLResource") { text },
    iconClicks = child("IconClicks")?.let {
        IconClicks(it.child("IconClickThrough")?.text, it.listOrNull("IconClickTracking") { IconClickTracking(text, attr("id")) })
    },
    program = attr("program"), width = int("width"), height = int("height"),
    xPosition = attr("xPosition"), yPosition = attr("yPosition"),
    duration = attr("duration")?.parseToDurationInDouble(), offset = attr("offset"),
    apiFramework = attr("apiFramework"), pxratio = attr("pxratio")?.toBigDecimalOrNull()
)

private fun XmlNode.toVerification() = Verification(
    javaScriptResources = listOrNull("JavaScriptResource") {
        JavaScriptResource(attr("apiFramework"), bool("browserOptional"), text)
    },
    executableResources = listOrNull("ExecutableResource") { ExecutableResource(attr("apiFramework"), attr("type"), text) },
    trackingEvents = child("TrackingEvents")?.listOrNull("Tracking") { TrackingVerification(attr("event"), text) },
    verificationParameters = child("VerificationParameters")?.text,
    vendor = attr("vendor") ?: ""
)

internal fun XmlNode.toExtension() = VastExtension(
    type = attr("type"),
    value = text,
    adVerifications = child("AdVerifications")?.listOrNull("Verification") { toVerification() }
)
