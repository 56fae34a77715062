package com.ad.core

import com.ad.core.adFetcher.model.VastContainer
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VastParserTest {
    private fun parse(xml: String) = VastContainer.Builder().vastXMLContentString(xml).build()

    private val vast4 = """<?xml version="1.0" encoding="UTF-8"?>
<VAST version="4.1"><Ad id="ad1" sequence="2" adType="audio"><InLine>
  <AdSystem version="9">Server</AdSystem><AdTitle> Title </AdTitle><AdServingId>serve-1</AdServingId>
  <Description>desc</Description><Advertiser id="adv">Brand</Advertiser>
  <Pricing model="CPM" currency="USD"><![CDATA[ 2.50 ]]></Pricing><Survey type="text/html">https://s.example/</Survey>
  <Error>https://e.example/[ERRORCODE]</Error><Impression id="imp1">https://i.example/</Impression>
  <Category authority="iab">IAB1</Category><Expires>3600</Expires>
  <ViewableImpression id="v1"><Viewable>https://v.example/</Viewable><NotViewable>https://nv.example/</NotViewable></ViewableImpression>
  <AdVerifications><Verification vendor="omid">
    <JavaScriptResource apiFramework="omid" browserOptional="true">https://omid.example/v.js</JavaScriptResource>
    <TrackingEvents><Tracking event="verificationNotExecuted">https://vne.example/</Tracking></TrackingEvents>
    <VerificationParameters>params</VerificationParameters></Verification></AdVerifications>
  <Creatives><Creative id="cr1" adId="a-1" sequence="1" apiFramework="none">
    <UniversalAdId idRegistry="ad-id.org">UA1</UniversalAdId>
    <CreativeExtensions><CreativeExtension type="x" extra="y">ext</CreativeExtension></CreativeExtensions>
    <Linear skipoffset="00:00:05"><Duration>00:01:30.5</Duration>
      <AdParameters xmlEncoded="false">p=1</AdParameters>
      <TrackingEvents><Tracking event="progress" offset="25%">https://p.example/</Tracking></TrackingEvents>
      <VideoClicks><ClickThrough id="ct">https://ct.example/</ClickThrough><ClickTracking id="c1">https://ck.example/</ClickTracking>
        <CustomClick id="cc">https://cc.example/</CustomClick></VideoClicks>
      <MediaFiles><MediaFile delivery="progressive" type="audio/mpeg" bitrate="128" width="0" height="0" scalable="1" maintainAspectRatio="false">https://m.example/a.mp3</MediaFile>
        <Mezzanine delivery="progressive" type="video/mp4" width="1920" height="1080">https://m.example/mz.mp4</Mezzanine>
        <InteractiveCreativeFile type="text/html" variableDuration="yes">https://m.example/i.html</InteractiveCreativeFile>
        <ClosedCaptionFiles><ClosedCaptionFile type="text/vtt" language="en">https://m.example/cc.vtt</ClosedCaptionFile></ClosedCaptionFiles></MediaFiles>
      <Icons><Icon program="AdChoices" width="20" height="10" xPosition="right" yPosition="top" duration="00:00:10" pxratio="2">
        <StaticResource creativeType="image/png">https://icon.example/i.png</StaticResource>
        <IconClicks><IconClickThrough>https://icon.example/ct</IconClickThrough><IconClickTracking id="ic">https://icon.example/ck</IconClickTracking></IconClicks>
        <IconViewTracking>https://icon.example/view</IconViewTracking></Icon></Icons>
    </Linear></Creative>
    <Creative><CompanionAds required="any"><Companion id="co" width="300" height="250" assetWidth="600" pxratio="1.5" renderingMode="end-card">
      <HTMLResource><![CDATA[<p>hi</p>]]></HTMLResource><AltText>alt</AltText>
      <CompanionClickThrough>https://co.example/ct</CompanionClickThrough><CompanionClickTracking id="k">https://co.example/ck</CompanionClickTracking>
      <TrackingEvents><Tracking event="creativeView">https://co.example/view</Tracking></TrackingEvents></Companion></CompanionAds></Creative>
    <Creative><NonLinearAds><NonLinear id="nl" width="320" minSuggestedDuration="00:00:15">
      <IFrameResource>https://nl.example/f.html</IFrameResource><NonLinearClickThrough>https://nl.example/ct</NonLinearClickThrough>
      <NonLinearClickTracking>https://nl.example/ck</NonLinearClickTracking></NonLinear>
      <TrackingEvents><Tracking event="creativeView">https://nl.example/view</Tracking></TrackingEvents></NonLinearAds></Creative>
  </Creatives>
  <Extensions><Extension type="AdVerifications"><AdVerifications><Verification vendor="ext">
    <ExecutableResource apiFramework="x" type="y">https://x.example/</ExecutableResource></Verification></AdVerifications></Extension>
    <Extension type="plain">text</Extension></Extensions>
</InLine></Ad></VAST>"""

    @Test
    fun inlineAdFillsTheModel() {
        val vast = parse(vast4)!!
        assertEquals("4.1", vast.version)
        val ad = vast.ads!!.single()
        assertEquals(listOf("ad1", 2, "audio"), listOf(ad.id, ad.sequence, ad.adType))
        val inLine = ad.inLine!!
        assertEquals(listOf("Server", "9", "Title", "serve-1", "desc", "Brand", "adv"),
            listOf(inLine.adSystem!!.value, inLine.adSystem!!.version, inLine.adTitle, inLine.adServingId, inLine.description,
                inLine.advertiser!!.value, inLine.advertiser!!.advertiserId))
        assertEquals(listOf(BigDecimal("2.50"), "CPM", "USD"), inLine.pricing!!.let { listOf(it.value, it.model, it.currency) })
        assertEquals(listOf("https://s.example/", "text/html"), listOf(inLine.survey!!.value, inLine.survey!!.type))
        assertEquals(listOf("https://e.example/[ERRORCODE]"), inLine.errors)
        assertEquals(listOf("https://i.example/", "imp1"), inLine.impressions.single().let { listOf(it.value, it.impressionId) })
        assertEquals(listOf("IAB1", "iab"), inLine.categories!!.single().let { listOf(it.value, it.authority) })
        assertEquals(3600, inLine.expires)
        assertEquals(listOf(listOf("https://v.example/"), listOf("https://nv.example/"), emptyList<String>(), "v1"),
            inLine.viewableImpression!!.let { listOf(it.viewable, it.notViewable, it.viewUndetermined, it.viewableImpressionId) })
        assertNull(ad.wrapper)
    }

    @Test
    fun creativesFillLinearMediaIconsCompanionsAndNonLinears() {
        val (first, second, third) = parse(vast4)!!.ads!!.single().inLine!!.creatives
        assertEquals(listOf("cr1", "a-1", 1, "none", "UA1", "ad-id.org"),
            listOf(first.creativeId, first.adId, first.sequence, first.apiFramework, first.universalAdId!!.value, first.universalAdId!!.idRegistry))
        assertEquals(mapOf("type" to "x", "extra" to "y"), first.creativeExtensions!!.single().attributes)
        val linear = first.linear!!
        assertEquals(listOf("00:00:05", 90.5, "p=1", false), listOf(linear.skipoffset, linear.duration, linear.adParameters!!.value, linear.adParameters!!.xmlEncoded))
        assertEquals(listOf("progress", "25%", "https://p.example/"), linear.trackingEvents!!.single().let { listOf(it.event, it.offset, it.value) })
        assertEquals(listOf("ct", "https://ct.example/", "https://ck.example/", "https://cc.example/"), linear.videoClicks!!.let {
            listOf(it.clickThrough!!.id, it.clickThrough!!.value, it.clickTrackingList!!.single().value, it.customClicks!!.single().value) })
        val media = linear.mediaFiles!!
        assertEquals(listOf("https://m.example/a.mp3", "progressive", "audio/mpeg", 128, 0, true, false),
            media.mediaFileList.single().let { listOf(it.value, it.delivery, it.type, it.bitrate, it.width, it.scalable, it.maintainAspectRatio) })
        assertEquals(1920, media.mezzanineList!!.single().width)
        assertEquals(true, media.interactiveCreativeFileList!!.single().variableDuration)
        assertEquals("en", media.closedCaptionFileList!!.single().language)
        val icon = linear.icons!!.single()
        assertEquals(listOf("AdChoices", 20, "right", 10.0, BigDecimal("2"), "image/png", "https://icon.example/ct", "ic", "https://icon.example/view"),
            listOf(icon.program, icon.width, icon.xPosition, icon.duration, icon.pxratio, icon.staticResources!!.single().creativeType,
                icon.iconClicks!!.iconClickThrough, icon.iconClicks!!.iconClickTrackingList!!.single().id, icon.iconViewTrackingList!!.single()))

        val companionAds = second.companionAds!!
        val companion = companionAds.companionList!!.single()
        assertEquals(listOf("any", "co", 300, 250, 600, BigDecimal("1.5"), "end-card", "<p>hi</p>", "alt", "https://co.example/ct", "k", "creativeView"),
            listOf(companionAds.required, companion.id, companion.width, companion.height, companion.assetWidth, companion.pxRatio,
                companion.renderingMode, companion.htmlResources!!.single(), companion.altText, companion.companionClickThrough,
                companion.companionClickTracking!!.single().id, companion.trackingEvents!!.single().event))
        assertNull(companion.staticResources)

        val nonLinear = third.nonLinearAds!!.nonLinearList!!.single()
        assertEquals(listOf("nl", 320, 15.0, "https://nl.example/f.html", "https://nl.example/ct", "https://nl.example/ck"),
            listOf(nonLinear.id, nonLinear.width, nonLinear.minSuggestedDuration, nonLinear.iFrameResources!!.single(),
                nonLinear.nonLinearClickThrough, nonLinear.nonLinearClickTrackingList!!.single().value))
        assertEquals("https://nl.example/view", third.nonLinearAds!!.trackingEvents!!.single().value)
    }

    @Test
    fun verificationsAndExtensions() {
        val inLine = parse(vast4)!!.ads!!.single().inLine!!
        val verification = inLine.adVerifications!!.single()
        assertEquals(listOf("omid", "omid", true, "https://omid.example/v.js", "verificationNotExecuted", "https://vne.example/", "params"),
            listOf(verification.vendor, verification.javaScriptResources!!.single().apiFramework, verification.javaScriptResources!!.single().browserOptional,
                verification.javaScriptResources!!.single().value, verification.trackingEvents!!.single().event,
                verification.trackingEvents!!.single().value, verification.verificationParameters))
        val (extension, plain) = inLine.extensions!!
        assertEquals("AdVerifications", extension.type)
        assertEquals(listOf("ext", "x", "y", "https://x.example/"), extension.adVerifications!!.single().let {
            listOf(it.vendor, it.executableResources!!.single().apiFramework, it.executableResources!!.single().type, it.executableResources!!.single().value) })
        assertEquals(listOf("plain", "text"), listOf(plain.type, plain.value))
        assertNull(plain.adVerifications)
    }

    @Test
    fun vast2WrapperAndDaastRootsAndAbsentLists() {
        val wrapper = parse("""<VAST version="2.0"><Ad id="w"><Wrapper followAdditionalWrappers="0" allowMultipleAds="true" fallbackOnNoAd="false">
            <AdSystem>W</AdSystem><VASTAdTagURI><![CDATA[ https://next.example/vast ]]></VASTAdTagURI>
            <BlockedAdCategories authority="iab">IAB2,IAB3</BlockedAdCategories>
            <Creatives><Creative AdID="legacy"><Linear><Duration>00:00:30</Duration></Linear></Creative></Creatives>
            </Wrapper></Ad></VAST>""")!!.ads!!.single().wrapper!!
        assertEquals(listOf("https://next.example/vast", false, true, false, "IAB2,IAB3", "iab", "legacy", 30.0),
            listOf(wrapper.vastAdTagUri, wrapper.followAdditionalWrappers, wrapper.allowMultipleAds, wrapper.fallbackOnNoAd,
                wrapper.blockedAdCategories!!.single().value, wrapper.blockedAdCategories!!.single().authority,
                wrapper.creatives!!.single().adId, wrapper.creatives!!.single().linear!!.duration))
        assertEquals(listOf(null, null, null, null), listOf(wrapper.impressions, wrapper.errors, wrapper.extensions, wrapper.adVerifications))

        val daast = parse("""<DAAST version="1.0"><Ad id="d"><InLine><AdSystem>D</AdSystem><Creatives/></InLine></Ad></DAAST>""")!!
        val inLine = daast.ads!!.single().inLine!!
        assertEquals(listOf(null, null, null, null), listOf(inLine.errors, inLine.extensions, inLine.categories, inLine.adVerifications))
        assertEquals(0, inLine.impressions.size)
        assertNull(parse("""<VAST version="4.0"/>""")!!.ads)

        assertNull(parse("""<html><body>no ads</body></html>"""))
        assertNull(parse("""<VAST version="4.0"><Ad>"""))
    }
}
