/*
 * Runs the radio player screen: it binds to PlayerService, drives play/stop, volume and a pulsing
 * zoom of the artwork, and shows the current artist and title with matching cover art. Track info
 * comes from the service's currentMetadata, from ICY metadata on the service's player, and from
 * two web endpoints polled together in pollEndpointsAndUpdateUI. Each source feeds updateMetadata
 * and, when it yields an artist and a title, fetchAlbumArtworkIfChanged. isPlaying gates this
 * flow: ICY updates and finished artwork lookups are dropped while stopped, and stopStreaming
 * cancels pollJob and fetchArtworkJob before it writes "Stopped". The last artist and title
 * persist in shared preferences, and the side drawer opens links, sharing, rating and email.
 */
package com.app.thebeat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.app.PictureInPictureParams
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.drawable.AnimatedVectorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.MenuItem
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.material.navigation.NavigationView
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The activity is its own drawer item listener; initializeViews registers it on navigationView.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navigationView: NavigationView
    private lateinit var toolbar: Toolbar
    private lateinit var stationName: TextView
    /**
     * Shows either the radio_image placeholder or the loaded cover art, and is the view that pulse
     * scales.
     */
    lateinit var logoOrAlbum: ImageView
    private lateinit var metadata: TextView
    private lateinit var playStopButton: ImageView
    private lateinit var volumeSeekBar: SeekBar
    private lateinit var rootView: FrameLayout
    private lateinit var zoomToggleButton: Button

    private lateinit var equalizerIcon: ImageView
    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so every use goes
     * through a safe call and is silently skipped while unbound.
     */
    private var playerService: PlayerService? = null
    /**
     * Tells onDestroy whether unbindService still has to be called.
     */
    private var isServiceBound = false
    /**
     * The UI's own play state, set only by startStreaming and stopStreaming and never read back
     * from the player.
     */
    private var isPlaying = false
    private var isPulsating = false
    /**
     * The running pulse cycle, kept so stopPulsating can cancel it.
     */
    private var animatorSet: AnimatorSet? = null
    /**
     * The last service metadata string shown on connect; an identical string on a later connect is
     * not applied again.
     */
    private var lastFetchedMetadata: String? = null
    /**
     * Lowercased "artist|title" of the last artwork lookup started while playing; stopStreaming
     * sets it to null so the same track is fetched again after a restart.
     */
    private var lastFetchedArtworkKey: String? = null
    private var fetchArtworkJob: Job? = null
    private var pollJob: Job? = null
    private var player: SimpleExoPlayer? = null
    /**
     * Persisted through saveLastKnown and restored by loadLastKnown; null clears the stored value.
     */
    private var lastArtist: String? = null
    private var lastTitle: String? = null
    private val PREFS_NAME = "com.app.thebeat.prefs"
    private val PREF_ARTIST = "lastArtist"
    private val PREF_TITLE = "lastTitle"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Force light theme
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        // The night mode is set before super.onCreate so the activity is built with the light
        // configuration from the start.
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // Views must be bound before listeners are attached and before showInitialState writes to
        // them.
        initializeViews()
        setupListeners()
        loadLastKnown()

        val serviceIntent = Intent(this, PlayerService::class.java)
        // Binding completes asynchronously in serviceConnection, so playerService is normally
        // still null when showInitialState runs next and its fallback text is shown.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)

        showInitialState()

        // Edge-to-edge: apply insets
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Side and bottom padding only; top is left to the toolbar
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom)
            insets
        }
        // The drawer gets the horizontal insets
        ViewCompat.setOnApplyWindowInsetsListener(drawerLayout) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, v.paddingTop, systemBars.right, v.paddingBottom)
            insets
        }
    }

    /**
     * Resets the screen to a stopped look and then starts a poll that may replace the label and
     * artwork.
     */
    private fun showInitialState() {
        // Always show current metadata if available, else fallback
        val meta = playerService?.currentMetadata
        if (!meta.isNullOrBlank()) {
            updateMetadata(meta)
        } else {
            updateMetadata("Now Playing")
        }
        resetAlbumArtwork()
        playStopButton.setImageResource(R.drawable.ic_play)
        isPlaying = false

        // Always poll endpoints for latest Artist/Title to fill Now Playing label & artwork
        pollEndpointsAndUpdateUI()
    }

    /**
     * Fetches artist and title from both web endpoints and shows the first complete pair;
     * otherwise it falls back to the service metadata and the default image.
     */
    private fun pollEndpointsAndUpdateUI() {
        // Runs on the activity lifecycle scope, so the work is cancelled when the activity is
        // destroyed. A newer poll or stopStreaming cancels it, so it cannot overwrite "Stopped".
        pollJob?.cancel()
        pollJob = lifecycleScope.launch {
            // Both requests run concurrently on the IO dispatcher; each returns null on any
            // failure instead of throwing.
            val results = listOf(
                async { getMetadataFromJsonEndpoint() },
                async { getMetadataFromPlayingEndpoint() }
            )
            // awaitAll keeps list order, so when both endpoints answer, the JSON endpoint's pair
            // wins; if only the HTML page answers, its pair is used.
            val best = results.awaitAll().filterNotNull().firstOrNull { it.first.isNotBlank() && it.second.isNotBlank() }
            if (best != null) {
                val (artist, title) = best
                lastArtist = artist
                lastTitle = title
                saveLastKnown()
                // For example ("Artist", "Song") is shown as "Artist - Song".
                updateMetadata("$artist - $title")
                fetchAlbumArtworkIfChanged(artist, title)
            } else {
                val fallback = playerService?.currentMetadata
                if (!fallback.isNullOrBlank()) {
                    updateMetadata(fallback)
                } else {
                    updateMetadata("Now Playing")
                }
                // Without a parsed pair there is nothing to search artwork for, so the station
                // image is restored.
                resetAlbumArtwork()
            }
        }
    }

    /**
     * Putting a null string removes that key; apply writes in the background without blocking the
     * main thread.
     */
    private fun saveLastKnown() {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putString(PREF_ARTIST, lastArtist)
            .putString(PREF_TITLE, lastTitle)
            .apply()
    }

    private fun loadLastKnown() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // Missing keys come back as null.
        lastArtist = prefs.getString(PREF_ARTIST, null)
        lastTitle = prefs.getString(PREF_TITLE, null)
    }

    private fun initializeViews() {
        drawerLayout = findViewById(R.id.drawer_layout)
        navigationView = findViewById(R.id.nav_view)
        toolbar = findViewById(R.id.toolbar)
        stationName = findViewById(R.id.station_name)
        logoOrAlbum = findViewById(R.id.logo_or_album)
        metadata = findViewById(R.id.metadata)
        playStopButton = findViewById(R.id.play_stop_button)
        volumeSeekBar = findViewById(R.id.volume_seekbar)
        rootView = findViewById(R.id.root_view)
        zoomToggleButton = findViewById(R.id.zoom_toggle_button)

        equalizerIcon = findViewById(R.id.equalizer_icon)
        // The animated drawable is set here so start and stop of the equalizer find an
        // AnimatedVectorDrawable.
        equalizerIcon.setImageResource(R.drawable.ic_equalizer_animated)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        navigationView.setNavigationItemSelectedListener(this)
        findViewById<ImageView>(R.id.drawer_icon).setOnClickListener {
            drawerLayout.openDrawer(GravityCompat.START)
        }
    }

    private fun setupListeners() {
        playStopButton.setOnClickListener {
            togglePlayStop()
        }

        volumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The progress is scaled to a 0..1 gain, so progress 50 becomes 0.5f; nothing
                // happens while the service is unbound.
                playerService?.setVolume(progress / 100f)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        zoomToggleButton.setOnClickListener {
            if (isPulsating) stopPulsating() else startPulsating()
        }
        // Sets the initial label to "Start Zoom", since isPulsating starts false.
        updateZoomButton()
    }

    private fun togglePlayStop() {
        if (isPlaying) {
            stopStreaming()
        } else {
            startStreaming()
        }
    }

    /**
     * Playback is started through the service, and the label shows the service metadata at once,
     * or "Now Playing" when there is none, until the poll returns.
     */
    private fun startStreaming() {
        // A repeated call while already playing is ignored.
        if (isPlaying) return
        isPlaying = true
        playStopButton.setImageResource(R.drawable.ic_stop)
        playerService?.play()
        startEqualizerAnimation()
        // Always poll endpoint after playing starts
        val meta = playerService?.currentMetadata
        if (meta != null) {
            updateMetadata(meta)
        } else {
            updateMetadata("Now Playing")
        }
        pollEndpointsAndUpdateUI()
    }

    /**
     * Pauses through the service and cancels every pending metadata and artwork update, so nothing
     * can overwrite the "Stopped" state afterwards.
     */
    private fun stopStreaming() {
        // A repeated call while already stopped is ignored; onBackPressed relies on this.
        if (!isPlaying) return
        isPlaying = false
        playStopButton.setImageResource(R.drawable.ic_play)
        playerService?.pause()
        fetchArtworkJob?.cancel()      // Cancel any in-flight artwork fetch
        pollJob?.cancel()
        Glide.with(this).clear(logoOrAlbum)   // and any artwork image still loading
        lastFetchedArtworkKey = null   // Clear the last-fetched state for a fresh restart
        // Persists whatever artist and title were current at the time of the stop.
        saveLastKnown()
        updateMetadata("Stopped")
        resetAlbumArtwork()
        stopEqualizerAnimation()
    }

    /**
     * Receives ICY stream metadata from the service's player, which is registered on connect and
     * removed on disconnect or destroy.
     */
    private val playerListener = object : Player.Listener {
        override fun onMetadata(metadata: Metadata) {
            // Metadata that arrives while stopped is dropped, so it cannot replace "Stopped".
            if (!isPlaying) return
            for (i in 0 until metadata.length()) {
                val entry = metadata.get(i)
                if (entry is IcyInfo) {
                    val streamTitle = entry.title
                    Log.d("ICY Metadata", "Title: $streamTitle")
                    if (!streamTitle.isNullOrBlank() && streamTitle.contains(" - ")) {
                        // Only the first " - " splits, so "A - B - C" yields artist "A" and title
                        // "B - C".
                        val splitTitle = streamTitle.split(" - ", limit = 2)
                        val artist = splitTitle[0].trim()
                        val title = splitTitle[1].trim()
                        lastArtist = artist
                        lastTitle = title
                        saveLastKnown()
                        runOnUiThread {
                            updateMetadata("$artist - $title")
                            fetchAlbumArtworkIfChanged(artist, title)
                        }
                    } else {
                        // A title without the separator has no artist, so the stored pair is
                        // cleared and the raw title, or "Unknown Track" for null, is shown without
                        // artwork.
                        lastArtist = null
                        lastTitle = null
                        saveLastKnown()
                        runOnUiThread {
                            updateMetadata(streamTitle ?: "Unknown Track")
                            resetAlbumArtwork()
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads a JSON status document and returns (artist, title) from icestats.source, or null when
     * either field is missing or blank or when the request or the parsing fails.
     */
    suspend fun getMetadataFromJsonEndpoint(): Pair<String, String>? = withContext(Dispatchers.IO) {
        try {
            val url = URL("https://s11.citrus3.com:2020/status-json.xsl?mount=/stream")
            val json = url.readText()
            val root = JSONObject(json)
            val iceStats = root.optJSONObject("icestats")
            var title: String? = null
            var artist: String? = null
            if (iceStats != null) {
                // source can be a single object or an array of them; only the first element of an
                // array is read, and an empty array gives null.
                val source = iceStats.opt("source")
                title = when (source) {
                    is JSONObject -> source.optString("title", "")
                    is JSONArray -> if (source.length() > 0) source.getJSONObject(0).optString("title", "") else null
                    else -> null
                }
                artist = when (source) {
                    is JSONObject -> source.optString("artist", "")
                    is JSONArray -> if (source.length() > 0) source.getJSONObject(0).optString("artist", "") else null
                    else -> null
                }
            }
            if (!title.isNullOrBlank() && !artist.isNullOrBlank()) Pair(artist, title) else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Scrapes an HTML now-playing page and takes the first text line that contains " - " as
     * "artist - title"; it returns null if there is no such line or the request fails.
     */
    suspend fun getMetadataFromPlayingEndpoint(): Pair<String, String>? = withContext(Dispatchers.IO) {
        try {
            val url = URL("https://s11.citrus3.com:2020/public/examplestation/playing")
            val html = url.readText()
            // Removes style blocks, then all tags, then leftover CSS braces, declarations and
            // every semicolon, so that only the visible text lines are left.
            val cleanText = html.replace(Regex("<style.*?>[\\s\\S]*?</style>", RegexOption.IGNORE_CASE), "")
                .replace(Regex("<.*?>", RegexOption.DOT_MATCHES_ALL), "")
                .replace(Regex("\\{[^}]*\\}|padding:.*|background:.*|width:.*|color:.*|;"), "")
            val lines = cleanText.lines()
            var songLine: String? = null
            var artist: String? = null
            var title: String? = null
            for (line in lines) {
                if (line.contains(" - ")) {
                    songLine = line.trim()
                    break
                }
            }
            if (!songLine.isNullOrBlank() && songLine.contains(" - ")) {
                val split = songLine.split(" - ", limit = 2)
                artist = split[0].trim()
                title = split[1].trim()
            }
            if (!artist.isNullOrBlank() && !title.isNullOrBlank()) Pair(artist, title) else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Setting the view selected is what lets a TextView with marquee ellipsizing scroll long text.
     */
    private fun updateMetadata(text: String?) {
        metadata.text = text
        metadata.isSelected = true
    }

    private fun fetchAlbumArtworkIfChanged(artist: String, title: String) {
        // For example "Adele" and "Hello" give the key "adele|hello".
        val key = "${artist.lowercase(Locale.US)}|${title.lowercase(Locale.US)}"
        // While playing, the same track, compared case-insensitively, never triggers a second
        // lookup. A lookup made while stopped is dropped, so it does not count.
        if (key == lastFetchedArtworkKey) return
        // The key is recorded only while playing, so a lookup started while stopped does not block
        // a later one for the same track.
        if (isPlaying) lastFetchedArtworkKey = key
        fetchAlbumArtwork(artist, title)
    }

    /**
     * Starts a single artwork lookup; a newer call cancels the previous one, so only the latest
     * track's image is applied.
     */
    private fun fetchAlbumArtwork(artist: String, title: String) {
        fetchArtworkJob?.cancel()
        fetchArtworkJob = lifecycleScope.launch {
            val artUrl = getArtworkUrl(artist, title)
            // Checked after the network call, because the job may have been cancelled or playback
            // stopped while the lookup was running.
            if (!isActive || !isPlaying) return@launch
            if (artUrl != null) {
                // lifecycleScope already runs on the main dispatcher; this switch keeps the Glide
                // and view calls there.
                withContext(Dispatchers.Main) {
                    Glide.with(this@MainActivity)
                        .load(artUrl)
                        .placeholder(R.drawable.radio_image)
                        .error(R.drawable.radio_image)
                        .into(logoOrAlbum)
                }
            } else {
                withContext(Dispatchers.Main) {
                    resetAlbumArtwork()
                }
            }
        }
    }

    /**
     * Searches the iTunes API for the track and returns a large artwork URL, or null when nothing
     * is found or the request fails.
     */
    private suspend fun getArtworkUrl(artist: String, title: String): String? = withContext(Dispatchers.IO) {
        try {
            // Every character that is neither a word character nor whitespace is removed, so
            // "Don't Stop" becomes "Dont Stop" in the query.
            val cleanArtist = artist.replace(Regex("[^\\w\\s]"), "").trim()
            val cleanTitle = title.replace(Regex("[^\\w\\s]"), "").trim()
            val query = URLEncoder.encode("$cleanArtist $cleanTitle", "UTF-8")
            val url = URL("https://itunes.apple.com/search?term=$query&entity=song&limit=3")
            val json = url.readText()
            val results = JSONObject(json).optJSONArray("results")
            if (results != null && results.length() > 0) {
                // The first of up to three results whose artist and track names contain the
                // cleaned names, compared in lowercase, is preferred.
                for (i in 0 until results.length()) {
                    val result = results.optJSONObject(i)
                    val resArtist = result?.optString("artistName")?.lowercase(Locale.US) ?: ""
                    val resTitle = result?.optString("trackName")?.lowercase(Locale.US) ?: ""
                    if (resArtist.contains(cleanArtist.lowercase(Locale.US)) && resTitle.contains(cleanTitle.lowercase(Locale.US))) {
                        val art = result?.optString("artworkUrl100", "") ?: ""
                        // Swapping the size token in the URL asks for a 1200x1200 image instead of
                        // 100x100.
                        if (art.isNotEmpty()) return@withContext art.replace("100x100bb", "1200x1200bb")
                    }
                }
                // Without a name match, the first result's artwork is used.
                val firstArt = results.optJSONObject(0)?.optString("artworkUrl100", "")
                if (!firstArt.isNullOrEmpty()) return@withContext firstArt.replace("100x100bb", "1200x1200bb")
            }
            null
        } catch (e: Exception) {
            Log.e("MainActivity", "Error fetching artwork: ${e.message}")
            null
        }
    }

    fun resetAlbumArtwork() {
        logoOrAlbum.setImageResource(R.drawable.radio_image)
    }

    /**
     * Does nothing if the icon's drawable is not animated.
     */
    private fun startEqualizerAnimation() {
        val drawable = equalizerIcon.drawable
        if (drawable is AnimatedVectorDrawable) {
            drawable.start()
        }
    }

    private fun stopEqualizerAnimation() {
        val drawable = equalizerIcon.drawable
        if (drawable is AnimatedVectorDrawable) {
            drawable.stop()
        }
    }

    /**
     * Marks the zoom as active before calling pulse, so the end listener keeps starting new
     * cycles.
     */
    private fun startPulsating() {
        if (isPulsating) return
        isPulsating = true
        updateZoomButton()
        pulse()
    }
    /**
     * One cycle scales the artwork from 1 to 1.18 over 1000 ms and back over another 1000 ms,
     * which is 2 s per cycle.
     */
    private fun pulse() {
        val scaleUpX = ObjectAnimator.ofFloat(logoOrAlbum, "scaleX", 1f, 1.18f)
        val scaleUpY = ObjectAnimator.ofFloat(logoOrAlbum, "scaleY", 1f, 1.18f)
        val scaleDownX = ObjectAnimator.ofFloat(logoOrAlbum, "scaleX", 1.18f, 1f)
        val scaleDownY = ObjectAnimator.ofFloat(logoOrAlbum, "scaleY", 1.18f, 1f)
        val scaleDuration = 1000L
        scaleUpX.duration = scaleDuration
        scaleUpY.duration = scaleDuration
        scaleDownX.duration = scaleDuration
        scaleDownY.duration = scaleDuration
        val animSet = AnimatorSet()
        animSet.play(scaleUpX).with(scaleUpY)
        // The shrink pair starts only after scaleUpX has finished.
        animSet.play(scaleDownX).with(scaleDownY).after(scaleUpX)
        animSet.addListener(object: AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // A new cycle is started from here only while isPulsating is still true, which
                // makes the animation loop.
                if (isPulsating) pulse()
            }
        })
        animSet.start()
        animatorSet = animSet
    }
    private fun stopPulsating() {
        // The flag is cleared before cancel because cancelling also fires onAnimationEnd, which
        // would otherwise start a new cycle.
        isPulsating = false
        animatorSet?.cancel()
        // A cancelled cycle can leave the view partly scaled, so it is eased back to 1 over 150
        // ms.
        logoOrAlbum.animate().scaleX(1f).scaleY(1f).setDuration(150).start()
        updateZoomButton()
    }

    private fun updateZoomButton() {
        zoomToggleButton.text = if (isPulsating) "Stop Zoom" else "Start Zoom"
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_facebook -> openLink("https://www.facebook.com/")
            R.id.nav_twitter -> openLink("https://x.com/")
            R.id.nav_instagram -> openLink("https://www.instagram.com/")
            R.id.nav_website -> openLink("https://www.radio-station.example/")
            R.id.nav_privacy_policy -> openLink("https://www.freeprivacypolicy.com/live/00000000-0000-0000-0000-000000000000")
            R.id.nav_share -> shareApp()
            R.id.nav_rate -> rateApp()
            R.id.nav_contact_us -> contactUs()
        }
        // The drawer closes for every item, including ids without a handler, and the selection is
        // always reported as handled.
        drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    private fun openLink(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun shareApp() {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "Check out this awesome radio app!")
        }
        // A null title gives the chooser its default title.
        startActivity(Intent.createChooser(intent, null))
    }

    private fun rateApp() {
        try {
            // Tries the store app first; if no app handles the market scheme, the web page of the
            // same listing is opened instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    private fun contactUs() {
        // SENDTO with a mailto URI limits the choice to email apps.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@radio-station.example", null))
        intent.putExtra(Intent.EXTRA_SUBJECT, "Contact Us")
        startActivity(Intent.createChooser(intent, "Send email..."))
    }

    override fun onBackPressed() {
        // An open drawer is closed first; only a back press with the drawer closed asks whether to
        // quit.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            AlertDialog.Builder(this)
                .setTitle("Exit or Minimize")
                .setMessage("Would you like to Quit broadcast or minimize?")
                .setPositiveButton("Quit Broadcast") { _, _ ->
                    stopStreaming()
                    playerService?.stopSelf()
                    // Closes every activity in this task after playback has been paused and the
                    // service asked to stop.
                    finishAffinity()
                }
                .setNegativeButton("Minimize") { _, _ ->
                    moveTaskToBack(true)
                }
                .setNeutralButton("Cancel", null)
                .show()
        }
    }

    private fun enterPiPMode() {
        val params = PictureInPictureParams.Builder().build()
        enterPictureInPictureMode(params)
    }

    override fun onUserLeaveHint() {
        // Picture-in-picture is entered only while playing; a stopped screen is left normally.
        if (isPlaying) {
            enterPiPMode()
        }
    }

    /**
     * Links the activity to PlayerService and attaches playerListener to the service's player.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            // A binder of another type leaves playerService null, and every call through it is
            // then skipped.
            val binder = service as? PlayerService.PlayerBinder
            playerService = binder?.getService()
            player = playerService?.player
            isServiceBound = true
            player?.addListener(playerListener)
            // On service connect, always poll the endpoints for latest artist/title.
            playerService?.currentMetadata?.takeIf { it != lastFetchedMetadata }?.let {
                lastFetchedMetadata = it
                updateMetadata(it)
                if (it.contains(" - ")) {
                    val split = it.split(" - ", limit = 2)
                    val artist = split[0].trim()
                    val title = split[1].trim()
                    fetchAlbumArtworkIfChanged(artist, title)
                }
            }
            pollEndpointsAndUpdateUI()
        }

        // Drops every reference into the service so that no later call reaches a dead service.
        override fun onServiceDisconnected(className: ComponentName?) {
            player?.removeListener(playerListener)
            playerService = null
            player = null
            isServiceBound = false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // pollJob needs no cancel here because lifecycleScope cancels its jobs on destroy.
        fetchArtworkJob?.cancel()
        stopPulsating()
        stopEqualizerAnimation()
        if (isServiceBound) {
            // The listener is removed before unbinding so the service's player does not keep
            // calling into a destroyed activity.
            player?.removeListener(playerListener)
            unbindService(serviceConnection)
            isServiceBound = false
        }
    }
}
