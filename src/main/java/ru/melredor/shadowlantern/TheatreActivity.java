/*
 * Opens a theatrical package handed over by URI, file path or asset, plays it on a TheatreView and
 * keeps captions, voice and music in step with the stage. Loading, unpacking, voice preparation
 * and file erasing run on the single io executor, and catalogue and voice downloads run on
 * voiceNetwork. Results return to the UI thread, where most callbacks first check that the
 * activity is not finishing or destroyed. Stage changes flow through update(), which picks the
 * caption page, marks completion and drives the score. A generation counter tags voice loads and
 * downloads so that a later voice choice or onDestroy makes earlier results get discarded.
 */
package ru.melredor.shadowlantern;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/** Plays an open theatrical package and coordinates its voice layer. */
public final class TheatreActivity extends TvActivity {
    /**
     * Single worker, so loading, text and voice preparation, closing replaced scores and erasing
     * directories run one after another in submission order; onDestroy calls shutdown rather than
     * shutdownNow so the queued erase of the package directory still runs.
     */
    private final ExecutorService io=Executors.newSingleThreadExecutor();
    /**
     * Separate worker for catalogue refreshes and voice downloads, so a slow transfer does not
     * hold up io; onDestroy stops it with shutdownNow.
     */
    private final ExecutorService voiceNetwork=Executors.newSingleThreadExecutor();
    /**
     * Shared download state: soundActions hides offers while it is busy, autoVoice skips when
     * busy, and the VoiceProgressView mounted in drawPlayer is bound to it.
     */
    private final VoiceTransfer voiceTransfer=new VoiceTransfer();
    /**
     * generation is bumped by manual voice changes and onDestroy so stale async voice results are
     * dropped; skippedEpisode is the scene whose voice is muted after stepping back into it;
     * manualCaption, manualCaptionPage and manualCaptionEpisode pin a hand-turned caption until
     * the episode changes or playback resumes; pendingVoice holds a prepared score waiting to
     * replace the active one, tied to pendingVoiceEpisode; the restored fields carry a position
     * from the saved bundle or history into load.
     */
    private TheatrePackage content; private TheatreCaptions captions; private TheatreScore score; private TheatreView stage; private TextView heading,caption; private TheatreTypography typography; private boolean showText,illustratedInitials,packageFont,clean,menu,paused,stopped,silent,complete,nextRequested,fetchingOffers,resumed,resumeAfterCaptionSettings; private long restoredTime; private VoiceProgressView voiceProgress; private TheatreSettings.Music music; private List<TheatreVoices.Offer> offers=Collections.emptyList(); private int generation,manualCaptionEpisode=-1,manualCaptionPage,restoredEpisode=-1,skippedEpisode=-1,pendingVoiceEpisode; private boolean restoredRunning; private Dialog controls; private TheatreScore pendingVoice; private TheatreCaptions.Cue manualCaption; private Future<?> opening;

    /**
     * Restores the position saved by onSaveInstanceState before showing a loading page; the heavy
     * work goes to io and the Future is kept so onDestroy can cancel it.
     */
    @Override public void onCreate(Bundle saved){ super.onCreate(saved); if(saved!=null){restoredEpisode=saved.getInt("episode",-1); restoredTime=saved.getLong("time"); restoredRunning=saved.getBoolean("running");} page("Театр теней","Открытие спектакля…"); opening=io.submit(this::load); }

    /**
     * Sources are tried in order: intent data URI, then the "path" extra, then the "asset" extra.
     * When a data URI is present but the resolver returns a null stream, the other branches are
     * skipped and the IOException is thrown.
     */
    private InputStream input() throws IOException {
        if(getIntent().getData()!=null){ InputStream in=getContentResolver().openInputStream(getIntent().getData()); if(in!=null) return in; }
        else if(getIntent().hasExtra("path")) return new FileInputStream(getIntent().getStringExtra("path"));
        else if(getIntent().hasExtra("asset")) return getAssets().open(getIntent().getStringExtra("asset"));
        throw new IOException("Файл постановки недоступен.");
    }

    /**
     * Runs on io; everything is built in locals and published to fields only on the UI thread, so
     * update() never sees a half-opened package. directory, extracted and prepared record what
     * exists so the catch can close and erase just that, and a UI step that finds the activity
     * finishing releases it the same way. speechEnd lasts until the later of voice end (unless
     * silent or the skipped scene) and caption reading end; silent is read when the lambda runs.
     * History resumes only with resumePlayback, a matching version and an unfinished run; position
     * 3 becomes episode 2.
     */
    private void load() { TheatrePackage extracted=null; File directory=null; TheatreScore prepared=null; try{ directory=TheatrePackage.unpack(this,input()); TheatrePackage opened=extracted=new TheatrePackage(directory); if(!TheatrePolicy.allowed(TheatreActivity.this,new TheatreLibrary.Entry(opened.manifest))) throw new IOException("Постановка скрыта текущими настройками каталога."); TheatreCaptions text=TheatrePreparation.text(TheatreActivity.this,opened); TheatreTypography reading=new TheatreTypography(opened,text.language); TheatreScore sound=prepared=TheatrePreparation.score(TheatreActivity.this,opened); List<TheatreVoices.Offer> available=TheatreVoices.offers(TheatreActivity.this,opened); boolean noVoice=TheatreSettings.value(TheatreActivity.this,opened.id,"voice_choice","auto").equals("off"); String version=opened.manifest.getString("version"); JSONObject history=TheatreShelf.history(TheatreActivity.this,opened.id); runOnUiThread(()->{ if(isFinishing()||isDestroyed()){ sound.close(); opened.close(); TheatrePackage.erase(opened.directory); return; } content=opened; captions=text; typography=reading; score=sound; score.connect(TheatreActivity.this); offers=available; stage=new TheatreView(TheatreActivity.this,content,TheatreActivity.this::update); stage.poster=false; stage.speechEnd=index->{ String episode=content.episodes[index].id; return Math.max(!silent&&index!=skippedEpisode?score.voiceEnd(episode):0L,showText?captions.readingEnd(episode):0L); }; silent=noVoice; applySettings(); drawPlayer(); if(restoredEpisode<0&&getIntent().getBooleanExtra("resumePlayback",false)&&version.equals(history.optString("version"))&&!history.optBoolean("finished")){ restoredEpisode=history.optInt("position",1)-1; restoredTime=history.optLong("elapsed_ms"); restoredRunning=true; } if(restoredEpisode>=0) stage.seek(restoredEpisode,restoredTime); new TheatreUpdateState(TheatreActivity.this).opened(content.id,version); if(resumed&&(restoredEpisode<0||restoredRunning)) play(); discoverVoices(); }); } catch(Exception error){ Log.w("TheatrePlayback","Unable to open production",error); String message=error instanceof JSONException?"В пакете не читается описание постановки.":UiMessages.failure(error,"Пакет недоступен или не читается."); if(prepared!=null) prepared.close(); if(extracted!=null) extracted.close(); if(directory!=null) TheatrePackage.erase(directory); runOnUiThread(()->{ if(isFinishing()||isDestroyed()) return; page("Не удалось открыть постановку",message==null?"Пакет недоступен или не читается.":message); option("Вернуться к постановкам",TheatreActivity.this::finish); }); } }

    /**
     * Reads per-package preferences into the stage and flags; a stored projection of "authored"
     * falls back to the package's default projection. Called from load and from every onResume, so
     * changes made in the settings screen take effect on return; the score is notified once all
     * values are read.
     */
    private void applySettings(){ stage.lighting=TheatreSettings.light(this,content); stage.edge=TheatreSettings.value(this,content.id,"edge","authored"); stage.mirror=TheatreSettings.flag(this,content.id,"mirror",false); String remembered=TheatreSettings.value(this,content.id,"projection","authored"); stage.projection=remembered.equals("authored")?content.defaultProjection:remembered; stage.continuous=TheatreSettings.value(this,content.id,"mode","steps").equals("continuous"); showText=TheatreSettings.flag(this,content.id,"captions",true); clean=TheatreSettings.flag(this,content.id,"clean",false); packageFont=TheatreSettings.flag(this,content.id,"package_font",true); illustratedInitials=TheatreSettings.flag(this,content.id,"initials_enabled",true); music=TheatreSettings.music(this,content.id); score.settingsChanged(); }

    /**
     * Rebuilds the whole player layout; it runs again on every onResume, so the existing stage is
     * detached from its old parent first, as a view can have only one parent. Clean mode hides the
     * heading: GONE on touch screens, INVISIBLE otherwise so its 34dp row stays reserved. On touch
     * screens the caption strip is at least two line heights plus 4dp tall. A caption width change
     * re-runs update because captionPages is computed from the caption view. The previous progress
     * view is closed before a new one is mounted above the caption strip.
     */
    private void drawPlayer(){ if(stage.getParent() instanceof ViewGroup) ((ViewGroup)stage.getParent()).removeView(stage); LinearLayout column=new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL); int background=stage.lighting.equals("inverse")?Color.BLACK:(stage.lighting.equals("white")?Color.WHITE:0xfff4ead3); int ink=stage.lighting.equals("inverse")?Color.WHITE:0xff26241f; column.setBackgroundColor(background); boolean touch=HandheldUi.enabled(this); heading=text("",16); heading.setTypeface(typography.role("title",packageFont)); heading.setTextColor(ink); heading.setSingleLine(); heading.setVisibility(clean?(touch?View.GONE:View.INVISIBLE):View.VISIBLE); if(touch&&!clean){ LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(16),dp(6),dp(16),0); HandheldUi.headerBack(this,top); top.addView(heading,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); top.addView(button("Управление",this::drawMenu)); column.addView(top,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)); } else column.addView(heading,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,touch?0:dp(34))); column.addView(stage,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1)); HandheldUi.viewer(stage,this::drawMenu,direction->{ if(direction<0) previous(); else next(); }); caption=text("",HandheldUi.compact(this)?18:22); caption.setTypeface(typography.role("subtitle",packageFont)); caption.setTextColor(ink); caption.setGravity(Gravity.CENTER); caption.setMaxLines(2); caption.setEllipsize(TextUtils.TruncateAt.END); caption.setPadding(dp(28),0,dp(28),0); int captionHeight=dp(HandheldUi.compact(this)?56:67); if(touch) captionHeight=Math.max(captionHeight,2*caption.getLineHeight()+dp(4)); column.addView(caption,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,captionHeight)); HandheldUi.viewer(caption,null,this::turnCaption); caption.addOnLayoutChangeListener((view,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->{ if(right-left!=oldRight-oldLeft) update(); }); if(voiceProgress!=null) voiceProgress.close(); FrameLayout root=new FrameLayout(this); root.addView(column,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)); voiceProgress=new VoiceProgressView(this,this::drawMenu); voiceProgress.mount(root,captionHeight+dp(3)); voiceProgress.bind(voiceTransfer); setContentView(root); HandheldUi.window(this,root,true); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); update(); }

    /**
     * A pinned manual caption is dropped once the stage leaves its episode. A pending voice is
     * swapped in once the stage has left the episode it was prepared in or sits at time 0, so a
     * background download does not replace the voice mid-scene. The heading reads e.g. "Title · 3
     * / 5" for episode index 2 of 5 and is set only on change. Text is replaced when it differs or
     * when a Spanned page would replace plain text, since TextUtils.equals compares characters
     * only. Completion is flagged once, on reaching the end of the last episode.
     */
    private void update(){ if(stage==null||content==null||caption==null) return; if(manualCaptionEpisode!=stage.episode) manualCaption=null; if(pendingVoice!=null&&(stage.episode!=pendingVoiceEpisode||stage.time==0)) installPendingVoice(); TheatrePackage.Episode act=content.episodes[stage.episode]; String title=captions.title+" · "+(stage.episode+1)+" / "+content.episodes.length; if(!title.contentEquals(heading.getText())) heading.setText(title); TheatreCaptions.Cue cue=showText?(manualCaption!=null?manualCaption:captions.cue(act,stage.time)):null; List<CharSequence> pages=captionPages(cue); CharSequence page=pages.isEmpty()?"":pages.get(manualCaption!=null?Math.min(manualCaptionPage,pages.size()-1):TheatreTypography.pageAt(cue,stage.time,pages.size())); if(!TextUtils.equals(page,caption.getText())||page instanceof Spanned&&!(caption.getText() instanceof Spanned)){ caption.setText(page); caption.setContentDescription(cue!=null?cue.text:null); } if(stage.episode==content.episodes.length-1&&stage.time>=stage.end()&&!complete){ complete=true; remember(); } boolean idle=!resumed||paused||menu; score.background(idle,stopped||complete||!music.background); score.tick(stage.episode,stage.time,idle,silent||stage.episode==skippedEpisode||stopped||complete,stopped||complete||!music.fromPackage); }
    /**
     * Does nothing while a media panel is open or after completion; at or past the end of an
     * episode only the flags and caption are refreshed, since the stage is not started there.
     */
    private void play(){ if(MediaActions.hasPanel(this)||complete) return; manualCaption=null; stopped=paused=false; if(stage.time<stage.end()) stage.play(); update(); }
    private void pause(){ paused=true; stage.pause(); }
    /**
     * Unlike pause, resets the score and sets stopped, which makes update() mute voice, background
     * and package music until play clears it.
     */
    private void stop(){ stopped=true; pause(); score.reset(); remember(); }
    /**
     * After completion the forward step opens the next package instead; on the last episode before
     * completion it is ignored. The next scene starts at 0 with its voice, playing only when
     * playback was neither paused nor stopped.
     */
    private void next(){ if(complete){ openNext(); return; } if(stage.episode==content.episodes.length-1) return; seek(stage.episode+1,0,false,!paused&&!stopped); }
    /**
     * Stepping back lands on the previous scene's action time rather than 0 and marks that scene
     * as skipped for voice, so update() mutes its narration; it plays on only in continuous mode.
     */
    private void previous(){ if(stage.episode==0) return; seek(stage.episode-1,content.episodes[stage.episode-1].action,true,stage.continuous&&!paused&&!stopped); }
    /**
     * Every seek resets the score and clears completion. skipVoice marks the target scene as
     * skipped for voice.
     */
    private void seek(int episode,long time,boolean skipVoice,boolean play){ manualCaption=null; score.reset(); complete=false; skippedEpisode=skipVoice?episode:-1; stage.seek(episode,time); if(play) play(); remember(); }
    /**
     * Replays the current scene from 0 with voice, clearing any skip mark.
     */
    private void repeat(){ seek(stage.episode,0,false,true); }
    /**
     * Every caller gets pages through here, so a manual page index and the automatic page choice
     * are counted against the same split.
     */
    private List<CharSequence> captionPages(TheatreCaptions.Cue cue){ return typography.pages(cue,caption,illustratedInitials,stage.lighting.equals("inverse")); }
    /**
     * Moves one caption page in direction (+1 or -1), pinning the result as manualCaption. When
     * the current cue is not among the readable cues, it scans from the first cue forward (or last
     * backward) past cues starting before (after) the stage time; e.g. cues at 0, 4000 and 9000 ms
     * with time 5000 and direction +1 land on the 9000 cue, page 0. Otherwise it steps a page
     * within the cue, then into the neighbouring cue's first or last page. Running off either end
     * hands over to afterCaption; an empty page list gives target -1 and nothing changes.
     */
    private void turnCaption(int direction){ if(!showText) return; TheatrePackage.Episode act=content.episodes[stage.episode]; List<TheatreCaptions.Cue> cues=captions.readable(act); if(cues.isEmpty()) return; TheatreCaptions.Cue current=manualCaption!=null?manualCaption:captions.cue(act,stage.time); int index=cues.indexOf(current); int target; if(index<0){ index=direction>0?0:cues.size()-1; while(index>=0&&index<cues.size()&&(direction>0?cues.get(index).start<stage.time:cues.get(index).start>stage.time)) index+=direction; if(index<0||index>=cues.size()){ afterCaption(direction); return; } target=direction>0?0:captionPages(cues.get(index)).size()-1; } else { int pageCount=captionPages(current).size(); int page=(manualCaption!=null?Math.min(manualCaptionPage,pageCount-1):TheatreTypography.pageAt(current,stage.time,pageCount))+direction; if(page>=0&&page<pageCount) target=page; else { index+=direction; if(index<0||index>=cues.size()){ afterCaption(direction); return; } target=direction>0?0:captionPages(cues.get(index)).size()-1; } } if(target<0) return; manualCaption=cues.get(index); manualCaptionPage=target; manualCaptionEpisode=stage.episode; update(); }
    /** Turning forward past the last caption moves on to the next scene. */
    private void afterCaption(int direction){ if(direction>=0&&stage.episode+1<content.episodes.length) next(); }

    /**
     * nextRequested blocks repeated requests until the answer returns. The lookup runs on io using
     * the current package's metadata plus the owning collection id from the intent; when no
     * following entry is found the flag is just cleared and the player stays. On success the next
     * package is started and this activity finishes; the progress callback passed to open is
     * ignored.
     */
    private void openNext(){ if(nextRequested) return; nextRequested=true; io.submit(()->{ try{ JSONObject current=TheatreLibrary.copyMetadata(content.manifest,new JSONObject()).put("id",content.id); String owner=getIntent().getStringExtra("collection"); if(owner!=null) current.put("collection_id",owner); JSONObject following=TheatreCollections.next(current,new TheatreShelf(TheatreActivity.this).rows("all")); Intent open=following==null?null:TheatreLibrary.open(TheatreActivity.this,following,(done,total)->{}); runOnUiThread(()->{ if(isDestroyed()||isFinishing()) return; nextRequested=false; if(open!=null){ startActivity(open); finish(); } }); } catch(Exception error){ runOnUiThread(()->{ nextRequested=false; if(!isDestroyed()) Toast.makeText(TheatreActivity.this,UiTexts.text(TheatreActivity.this,"Следующая часть недоступна."),Toast.LENGTH_SHORT).show(); }); } }); }
    /**
     * Writes the recent-playback record: position is 1-based (episode index 2 stores 3),
     * elapsed_ms is the stage time and finished mirrors complete. Errors while building or storing
     * the record are swallowed so saving does not interrupt playback.
     */
    private void remember(){ if(stage!=null) try{ RecentPlayback.remember(this,TheatreLibrary.copyMetadata(content.manifest,new JSONObject()).put("id",content.id).put("kind","theatre").put("title",captions.title).put("version",content.manifest.getString("version")).put("position",stage.episode+1).put("episode_id",content.episodes[stage.episode].id).put("finished",complete).put("elapsed_ms",stage.time).put("count",content.episodes.length).put("collection_id",getIntent().getStringExtra("collection"))); } catch(Exception ignored){} }

    /**
     * The menu pauses playback but captures stage.running first, so restorePriorPlayback and
     * resumeAfterCaptionSettings can bring it back. The menu flag blocks re-entry and makes key
     * handling fall back to the default. Continue appears only before completion, the caption
     * toggle only if some scene has readable cues, restart and next part only after completion,
     * text language only with more than one locale. Mode and caption choices are written straight
     * to the "lantern" preferences under the package's keys. In clean mode finish is passed to the
     * transport panel.
     */
    private void drawMenu(){ if(menu) return; boolean shouldPlay=stage.running; pause(); menu=true; EnumMap<TvInterfaceEngine.Transport,MediaActions.Action> actions=new EnumMap<>(TvInterfaceEngine.Transport.class); if(!complete) actions.put(TvInterfaceEngine.Transport.CONTINUE,MediaActions.action("Продолжить",this::play)); actions.put(TvInterfaceEngine.Transport.MODE,MediaActions.mode(stage.continuous,value->{stage.continuous=value; getSharedPreferences("lantern",MODE_PRIVATE).edit().putString(TheatreSettings.key(content.id,"mode"),stage.continuous?"continuous":"steps").apply();})); if(Arrays.stream(content.episodes).anyMatch(scene->!captions.readable(scene).isEmpty())) actions.put(TvInterfaceEngine.Transport.TEXT,MediaActions.state("Подстрочник",showText,()->{showText=!showText; getSharedPreferences("lantern",MODE_PRIVATE).edit().putString(TheatreSettings.key(content.id,"captions"),String.valueOf(showText)).apply(); applyCaptionChange(shouldPlay);})); actions.put(TvInterfaceEngine.Transport.AUDIO,MediaActions.action("Звук",()->soundChoices(shouldPlay))); List<MediaActions.Action> settings=new ArrayList<>(); MediaActions.steps(this,settings,"Предыдущая сцена","Следующая сцена",direction->{ if(direction<0) previous(); else next(); }); if(HandheldUi.enabled(this)&&showText&&!captions.readable(content.episodes[stage.episode]).isEmpty()) MediaActions.steps(this,settings,"Предыдущий подстрочник","Следующий подстрочник",this::turnCaption); settings.add(MediaActions.action("Повторить действие",this::repeat)); if(complete) settings.add(MediaActions.action("С начала",()->seek(0,0,false,true))); if(complete&&(content.manifest.has("next_package_id")||getIntent().hasExtra("collection"))) settings.add(MediaActions.action("Следующая часть",this::openNext)); settings.add(MediaActions.action("Эпизоды",this::episodes)); if(content.locales!=null&&content.locales.length()>1) settings.add(MediaActions.action("Язык текста",()->languages(false))); settings.add(MediaActions.action("Настройки произведения",()->{resumeAfterCaptionSettings=shouldPlay; startActivity(new Intent(this,TheatreSettingsActivity.class).putExtra("item",content.id).putExtra("title",captions.title));})); actions.put(TvInterfaceEngine.Transport.PARAMETERS,MediaActions.action("Параметры",()->bindControls(MediaActions.show(this,"Параметры показа",settings,null),null))); getIntent().putExtra("viewerTitle",captions.title); bindControls(MediaActions.transport(this,actions,clean?this::finish:null),this::play); MediaActions.restorePriorPlayback(controls,shouldPlay); }

    /**
     * showText feeds the stage's speechEnd, so when playback should resume in continuous mode and
     * the stage already sits at the end of a non-final episode, it moves on to the next one;
     * otherwise it plays, or, with no resume wanted or a panel open, just refreshes the caption.
     */
    private void applyCaptionChange(boolean shouldPlay){ if(shouldPlay&&!MediaActions.hasPanel(this)){ if(stage.continuous&&stage.time>=stage.end()&&stage.episode+1<content.episodes.length) seek(stage.episode+1,0,false,true); else play(); } else update(); }

    /**
     * The dismiss callback clears menu and controls only if this dialog is still the current one,
     * so dismissing a dialog that was already replaced does not unlock keys while the new one is
     * open. A replacement dialog takes over the same slot.
     */
    private void bindControls(Dialog dialog,Runnable reopen){ controls=dialog; menu=true; MediaActions.bindTransport(dialog,()->{if(controls==dialog){menu=false; controls=null;}},reopen,replacement->{controls=replacement; menu=true;}); }

    /**
     * One entry per scene; each seeks to its start and plays.
     */
    private void episodes(){ List<MediaActions.Action> scenes=new ArrayList<>(); for(int index=0; index<content.episodes.length; index++){ final int episode=index; scenes.add(MediaActions.action(captions.title(content.episodes[index]),()->seek(episode,0,false,true))); } menu=true; bindControls(MediaActions.show(this,"Эпизоды",scenes,null),null); }
    /**
     * The sound dialog receives soundActions lazily, together with the shared transfer state.
     */
    private void soundChoices(boolean shouldPlay){ bindControls(MediaActions.sound(this,()->soundActions(shouldPlay),voiceTransfer),null); }

    /**
     * Options come from the pending score when one is waiting, so a just-prepared voice is offered
     * before it is installed. Off and Auto appear only when a voice exists or offers are reachable
     * online. An offer is listed only online, while no transfer runs and in the score's current
     * language; VoiceTransfer.command compares offer and installed versions, an empty result
     * meaning nothing to do. With neither voices nor offers a disabled note is shown: NONE when
     * offline or the catalogue file exists, UNCHECKED otherwise.
     */
    private List<MediaActions.Action> soundActions(boolean shouldPlay){ List<MediaActions.Action> actions=new ArrayList<>(); boolean online=MediaNavigation.online(this); TheatreScore available=pendingVoice!=null?pendingVoice:score; Map<String,TheatreVoices.Track> voices=available.voices(); if(!voices.isEmpty()||online&&!offers.isEmpty()){ actions.add(MediaActions.action("Без озвучки",()->changeVoice("off"))); actions.add(MediaActions.action("Автоматически по языку",()->changeVoice("auto"))); } for(TheatreVoices.Track voice:voices.values()){ boolean selected=!silent&&score.selected()!=null&&voice.id.equals(score.selected().id); actions.add(MediaActions.action(voice.label(this)+(selected?"  ✓":""),()->changeVoice(voice.id))); } if(online&&!voiceTransfer.busy()) for(TheatreVoices.Offer offer:offers){ if(!offer.language.equalsIgnoreCase(score.language())) continue; TheatreVoices.Track installed=voices.get(offer.id); String action=VoiceTransfer.command(offer.version,installed==null?"":installed.version); if(!action.isEmpty()) actions.add(MediaActions.action(offer.label(this)+" · "+UiTexts.text(this,action),()->{downloadVoice(offer,offer.id,true); if(shouldPlay) play();})); } if(voices.isEmpty()&&offers.isEmpty()){ boolean catalogueKnown=!online||TheatreLibrary.catalogFile(this).isFile(); actions.add(MediaActions.disabled("Озвучка · "+UiTexts.text(this,UiMessages.narrationNote(catalogueKnown?UiMessages.Narration.NONE:UiMessages.Narration.UNCHECKED)))); } actions.add(MediaActions.child("Громкость речи",()->startActivity(NativeOptionsActivity.intent(this,"speech_volume",voiceSettingsWork())))); Set<String> voiceLanguages=voiceLanguages(); if(voiceLanguages.size()>1||!voiceLanguages.isEmpty()&&!voiceLanguages.contains(score.language())) actions.add(MediaActions.action("Язык озвучки",()->languages(true))); actions.add(MediaActions.child("Музыка и фон",()->musicChoices(shouldPlay))); actions.add(MediaActions.child("Фоновая музыка",()->startActivity(new Intent(this,PlaybackSettingsActivity.class).putExtra("film",false).putExtra("item","theatre:"+content.id).putExtra("title",captions.title)))); return actions; }

    /**
     * Identifies the work for the speech volume screen; a JSONException from put is rethrown as
     * IllegalStateException.
     */
    private JSONObject voiceSettingsWork(){ JSONObject work=new JSONObject(); try{return work.put("kind","theatre").put("id",content.id);}catch(JSONException error){throw new IllegalStateException(error);} }
    /**
     * Package music choices appear only when the score has music. Picking one persists its id,
     * updates music, notifies the score, then update() applies the new mute state at once.
     */
    private void musicChoices(boolean shouldPlay){ List<MediaActions.Action> actions=new ArrayList<>(); for(TheatreSettings.Music value:TheatreSettings.Music.values()) if(!value.fromPackage||score.hasMusic()) actions.add(MediaActions.action(UiTexts.text(this,value.label)+(value==music?"  ✓":""),()->{getSharedPreferences("lantern",MODE_PRIVATE).edit().putString(TheatreSettings.key(content.id,"music_source"),value.id).apply(); music=value; score.settingsChanged(); update();})); bindControls(MediaActions.show(this,UiTexts.text(this,"Музыка и фон"),actions,null),null); }

    /**
     * LinkedHashSet keeps installed languages first and drops duplicates, e.g. installed [ru] plus
     * offers [ru, en] gives [ru, en]. Offers count only online, as in soundActions.
     */
    private Set<String> voiceLanguages(){ Set<String> languages=new LinkedHashSet<>(score.voiceLanguages()); if(MediaNavigation.online(this)) for(TheatreVoices.Offer offer:offers) languages.add(offer.language); return languages; }

    /**
     * Serves both voice and text languages; each entry is labelled with the language's name in its
     * own locale and checked when it matches the current one. A voice choice stores the language
     * and reloads the voice with the "auto" preference; a text choice reloads captions.
     */
    private void languages(boolean voice){ List<MediaActions.Action> actions=new ArrayList<>(); String current=voice?score.language():captions.language; Iterator<String> codes=voice?voiceLanguages().iterator():content.locales.keys(); while(codes.hasNext()){ String code=codes.next(); Locale locale=Locale.forLanguageTag(code); actions.add(MediaActions.action(locale.getDisplayName(locale)+(code.equals(current)?"  ✓":""),()->{getSharedPreferences("lantern",MODE_PRIVATE).edit().putString(TheatreSettings.key(content.id,voice?"voice_language":"text_language"),code).apply(); if(voice) changeVoice("auto"); else reloadText();})); } bindControls(MediaActions.show(this,voice?"Язык озвучки":"Язык текста",actions,null),null); }

    /**
     * Captures the package on the UI thread before handing work to io. New captions and typography
     * are swapped together and the typefaces reapplied, since the typography is built for the
     * loaded caption language; a pinned manual caption is dropped with the old text.
     */
    private void reloadText(){ TheatrePackage currentPackage=content; io.submit(()->{ try{ TheatreCaptions loaded=TheatrePreparation.text(TheatreActivity.this,currentPackage); TheatreTypography loadedTypography=new TheatreTypography(currentPackage,loaded.language); runOnUiThread(()->{ if(isDestroyed()||isFinishing()) return; captions=loaded; typography=loadedTypography; manualCaption=null; heading.setTypeface(loadedTypography.role("title",packageFont)); caption.setTypeface(loadedTypography.role("subtitle",packageFont)); update(); }); } catch(Exception error){message("Не удалось открыть текст постановки.");} }); }

    /**
     * Incrementing generation invalidates any voice load or download still in flight, and the
     * pending score is discarded. "off" needs no loading: silent is set and update mutes the voice
     * at once.
     */
    private void changeVoice(String preference){ getSharedPreferences("lantern",MODE_PRIVATE).edit().putString(TheatreSettings.key(content.id,"voice_choice"),preference).apply(); int requested=++generation; clearPendingVoice(); if(preference.equals("off")){silent=true; update(); return;} loadVoice(preference,requested,false,null); }

    /**
     * The result is closed and discarded when generation moved on or the activity is gone. For a
     * manual download the loaded score must select exactly the requested voice id, or the transfer
     * fails; only then is the choice persisted. The score becomes pendingVoice for the current
     * episode; foreground loads, loads after completion and loads at time 0 are installed at once,
     * background ones wait until update sees a scene change or time 0. After a foreground "auto"
     * load, offers are fetched again.
     */
    private void loadVoice(String preference,int requested,boolean background,VoiceTransfer.Work transfer){ TheatrePackage currentPackage=content; io.submit(()->{ try{ TheatreScore loaded=TheatrePreparation.score(TheatreActivity.this,currentPackage,preference); runOnUiThread(()->{ if(requested!=generation||isDestroyed()||isFinishing()){ loaded.close(); if(transfer!=null) voiceTransfer.finish(transfer,"Озвучка готова.",null); return; } if(transfer!=null&&transfer.manual){ if(loaded.selected()==null||!preference.equals(loaded.selected().id)){ loaded.close(); voiceTransfer.finish(transfer,"Не удалось открыть озвучку.",null); return; } getSharedPreferences("lantern",MODE_PRIVATE).edit().putString(TheatreSettings.key(content.id,"voice_choice"),preference).apply(); } clearPendingVoice(); pendingVoice=loaded; pendingVoiceEpisode=stage.episode; if(!background||complete||stage.time==0) installPendingVoice(); update(); if(transfer!=null) voiceTransfer.finish(transfer,"Озвучка готова.",null); else if(!background&&preference.equals("auto")) discoverVoices(); }); } catch(Exception error){ if(transfer!=null) voiceTransfer.finish(transfer,"Не удалось открыть озвучку.",null); else message("Не удалось открыть озвучку."); } }); }

    /**
     * replaceVoice returns directories the score no longer needs; they are erased on io. silent
     * then follows the stored voice choice.
     */
    private void installPendingVoice(){ List<File> obsolete=score.replaceVoice(pendingVoice); pendingVoice=null; io.execute(()->{for(File directory:obsolete) TheatrePackage.erase(directory);}); silent="off".equals(TheatreSettings.value(this,content.id,"voice_choice","auto")); }

    /**
     * The discarded score is closed on io rather than on the UI thread.
     */
    private void clearPendingVoice(){ if(pendingVoice==null) return; TheatreScore obsolete=pendingVoice; pendingVoice=null; io.execute(obsolete::close); }

    /**
     * fetchingOffers prevents overlapping fetches. Refreshing the catalogue and reading offers run
     * on voiceNetwork; back on the UI thread the offers replace the list, autoVoice may start a
     * download and voiceTransfer.changed() is signalled.
     */
    private void discoverVoices(){ if(fetchingOffers||!MediaNavigation.online(this)) return; fetchingOffers=true; TheatrePackage currentPackage=content; voiceNetwork.execute(()->{ TheatreUpdates.get(this).refreshCatalogue(); List<TheatreVoices.Offer> fetched=TheatreVoices.offers(this,currentPackage); runOnUiThread(()->{ if(isDestroyed()||isFinishing()) return; offers=fetched; fetchingOffers=false; autoVoice(); voiceTransfer.changed(); }); }); }

    /**
     * Starts an automatic download only if none is running, voice is not off and auto download is
     * enabled. Under "auto" the wanted id is the selected track's, or any id if none is selected.
     * The loop keeps the first matching offer and replaces it only with a later offer of the same
     * id and higher version: offers A 1.0, B 1.0, A 2.0 with no id give A 2.0. The download goes
     * ahead only when command reports something to do against the installed version.
     */
    private void autoVoice(){ String preference=TheatreSettings.value(this,content.id,"voice_choice","auto"); if(voiceTransfer.busy()||preference.equals("off")||!TheatreSettings.flag(this,content.id,"voice_auto_download",false)) return; TheatreVoices.Track selected=score.selected(); String voiceId=preference.equals("auto")?(selected==null?"":selected.id):preference; TheatreVoices.Offer target=null; for(TheatreVoices.Offer offer:offers) if(offer.language.equalsIgnoreCase(score.language())&&(voiceId.isEmpty()||voiceId.equals(offer.id))&&(target==null||offer.id.equals(target.id)&&TheatreLibrary.compareVersion(offer.version,target.version)>0)) target=offer; if(target!=null){ TheatreScore active=pendingVoice!=null?pendingVoice:score; TheatreVoices.Track installed=active.voices().get(target.id); if(!VoiceTransfer.command(target.version,installed==null?"":installed.version).isEmpty()) downloadVoice(target,preference,false); } }

    /**
     * A null from voiceTransfer.start ends the request. A manual download takes a new generation
     * and discards the pending score; an automatic one keeps the current generation, so any later
     * voice change makes its result be discarded. Progress is reported from voiceNetwork; once the
     * files are in place the transfer shows preparing and loadVoice continues, in background mode
     * for automatic downloads so the voice waits for a scene change or time 0.
     */
    private void downloadVoice(TheatreVoices.Offer offer,String preference,boolean manual){ VoiceTransfer.Work transfer=voiceTransfer.start(offer.name,offer.version,manual,true); if(transfer==null) return; int requested=manual?++generation:generation; if(manual) clearPendingVoice(); TheatrePackage currentPackage=content; voiceNetwork.execute(()->{ try{ TheatreVoices.download(this,currentPackage,offer,(done,total)->voiceTransfer.progress(transfer,done,total)); voiceTransfer.preparing(transfer); runOnUiThread(()->{ if(requested!=generation||isDestroyed()||isFinishing()){voiceTransfer.finish(transfer,"Озвучка готова.",null); return;} loadVoice(preference,requested,!manual,transfer); }); } catch(Exception error){ voiceTransfer.finish(transfer,"Не удалось скачать озвучку.",null); } }); }

    /**
     * Posts the toast to the UI thread so background catch blocks can use it; skipped once
     * destroyed.
     */
    private void message(String text){ runOnUiThread(()->{ if(!isDestroyed()) Toast.makeText(this,UiTexts.text(this,text),Toast.LENGTH_SHORT).show(); }); }

    /**
     * Until the package is loaded or while a menu is open, keys keep default handling. Scene and
     * caption steps come from theatreStep; handled keys are consumed for every event but act only
     * on the first ACTION_DOWN, so key repeats and ACTION_UP do not repeat the action. Play/pause
     * plays when paused, stopped or not running, otherwise pauses.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event){ if(stage==null||menu) return super.dispatchKeyEvent(event); Runnable action=MediaActions.theatreStep(event.getKeyCode(),direction->{ if(direction<0) previous(); else next(); },this::turnCaption); if(action==null) switch(event.getKeyCode()){ case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER: action=this::drawMenu; break; case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: action=(paused||stopped||!stage.running)?this::play:this::pause; break; case KeyEvent.KEYCODE_MEDIA_PLAY: action=this::play; break; case KeyEvent.KEYCODE_MEDIA_PAUSE: action=this::pause; break; case KeyEvent.KEYCODE_MEDIA_STOP: action=this::stop; break; default: return super.dispatchKeyEvent(event); } if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0) action.run(); return true; }

    /**
     * Returning from settings or other screens reapplies preferences and rebuilds the layout. If
     * the settings screen was opened from a playing menu and the caption toggle changed there,
     * playback resumes through applyCaptionChange; the flag is cleared each time so it applies
     * once.
     */
    @Override protected void onResume() { super.onResume(); resumed=true; if(stage!=null){boolean oldCaptions=showText; boolean shouldPlay=resumeAfterCaptionSettings; resumeAfterCaptionSettings=false; applySettings(); drawPlayer(); if(shouldPlay&&showText!=oldCaptions) applyCaptionChange(true);} }
    /**
     * Pauses and saves the recent-playback position when leaving; resumed=false makes update
     * report the score idle.
     */
    @Override protected void onPause() { resumed=false; if(stage!=null){pause(); remember();} super.onPause(); }
    /**
     * Read back in onCreate as restoredEpisode, restoredTime and restoredRunning.
     */
    @Override protected void onSaveInstanceState(Bundle out){ if(stage!=null){out.putInt("episode",stage.episode); out.putLong("time",stage.time); out.putBoolean("running",stage.running);} super.onSaveInstanceState(out); }
    /**
     * Bumping generation makes outstanding voice callbacks discard their results, and
     * opening.cancel(true) interrupts a load still running. The package directory erase is queued
     * on io before shutdown, so it runs after earlier tasks; voiceNetwork is stopped with
     * shutdownNow.
     */
    @Override protected void onDestroy(){ if(voiceProgress!=null) voiceProgress.close(); generation++; if(controls!=null) controls.dismiss(); if(opening!=null) opening.cancel(true); if(stage!=null) stage.pause(); if(score!=null) score.close(); clearPendingVoice(); voiceNetwork.shutdownNow(); if(content!=null){content.close(); File directory=content.directory; io.execute(()->TheatrePackage.erase(directory));} io.shutdown(); super.onDestroy(); }
}
