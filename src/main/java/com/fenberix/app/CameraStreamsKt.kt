package com.fenberix.app

    fun validFrigateStreamId(id: String): Boolean =
    (if (id.startsWith("@")) id.substringAfter(':', "") else id).matches(Regex("[\\p{L}\\p{N}_. -]{1,512}"))

    /** Builds options from the valid advertised streams plus registered streams named after the camera or an advertised stream with a known role suffix. */
    fun associatedFrigateStreams(camera:String, advertised:Map<String,String>, registered:Set<String>):List<CameraStreamOption> {
    val safe=advertised.filter{validFrigateStreamId(it.value)}
    val suffix=Regex("(?i)[_-](main|sub|high|low|hd|sd|detect|grid|mobile|primary)$")
    val peers=setOf(camera)+safe.values.map{suffix.replace(it,"")}
    val valid=peers.flatMap{p -> listOf(p)+listOf("main","sub","high","low","hd","sd","detect","grid","mobile","primary").flatMap{listOf("${p}_$it","${p}-$it")}}.toSet()
    return (safe.values+registered.filter{it in valid})
        .distinct()
        .map{streamId ->
            val related=safe.filterValues{it==streamId}.keys.distinct().joinToString(" / ")
                    // Names that look like URLs are not shown as labels
                    val label=related.takeIf{it.contains("://").not()}?.ifBlank{streamId} ?: streamId
            // Registered-only streams get an empty third value.
            CameraStreamOption(streamId,label,if (related.isBlank()) "" else streamId)
        }
    }

fun NativeCamera.streamOptions():List<CameraStreamOption> =
    (liveStreams+listOf(streamName,tvStreamName).filter{ name -> name.isNotBlank() && liveStreams.none{it.id==name} }.map{CameraStreamOption(it,it)})
        .filter{validFrigateStreamId(it.id)}
        .distinctBy{it.id}

    fun selectedOnvifProfile(profiles:List<OnvifProfile>, legacy:String?, selection:StreamSelection):OnvifProfile? =
    if (selection.id==null) preferredOnvifProfile(profiles,legacy) else profiles.firstOrNull{it.token==selection.id && onvifSupportedVideoEncoding(it.encoding)}

    /** Samples a 24x12 grid and reports a corrupted frame when at least 72 samples share the same strongly green colour. */
    fun corruptedGreenFrame(width:Int, height:Int, pixel:(Int,Int)->Int):Boolean {
    if (width<24 || height<12) return false
    val samples=buildMap<Int,Int>{
        for(y in 1..12)for(x in 1..24){
            // Divisors 25 and 13 keep samples off the borders; for width 1000, x=1 reads column 39
            // and x=24 reads 959.
            val p=pixel((x*(width-1))/25,(y*(height-1))/13)
            val r=p ushr 16 and 0xff; val g=p ushr 8 and 0xff; val b=p and 0xff
            // Counts are keyed by RGB with alpha masked off.
            if(r<=16 && g>=80 && b<=16) put(p and 0xffffff,(get(p and 0xffffff)?:0)+1)
        }
    }
    // 72 of the 288 samples is one quarter of the grid.
    return samples.values.any{it>=72}
}
