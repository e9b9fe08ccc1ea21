/*
 * Lets the user pick an APK or archive, or arrive with a package name in the intent, and copies it
 * into app storage. A background thread then scans it: it counts entries by name suffix, searches
 * dex entries and the whole file for byte signatures, takes an MD5, and reads the requested
 * permissions. It also checks the package name, label and hash against lists to pick a red, yellow
 * or green verdict. One posted UI task then fills thumbnails, a click-to-play audio list, code
 * snippets and the verdict text. The worker and UI steps share workFile, hits, verdictText and
 * verdictColor, so analyze must finish before renderCode, applyVerdict, renderSigs and saveReport
 * read them.
 */
package com.belbevan.shield;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnpackActivity extends Activity {
    /**
     * Request codes that onActivityResult uses to tell a picked file apart from a chosen export
     * directory.
     */
    private static final int REQ_PICK = 41;
    private static final int REQ_TREE = 42;

    private TextView tvTitle, tvInfo, tvVerdict, tvStats, tvPerms, tvSigs;
    private LinearLayout previewBox, previewRow, audBox, audList, codeBox;
    private Button exportBtn;
    private File workFile;               // 当前拆包用的 APK/压缩包（缓存里）
    /**
     * Signature matches for the current scan, cleared at the start of each analyze; scanBlob drops
     * repeats by pattern, so each signature appears at most once. analyze runs one scan at a time,
     * and the copy-on-write list lets the UI thread read it while a newer scan fills it.
     */
    private List<SigHit> hits = new CopyOnWriteArrayList<>();
    /**
     * Every requested permission name from the manifest, filled by analyze; its size is the total
     * shown to the user.
     */
    private List<String> permDesc = new ArrayList<>();
    /**
     * Set by analyze and read by applyVerdict and saveReport; the color is "red", "yellow" or
     * "green", and applyVerdict shows any other value as green.
     */
    private String verdictColor = "green", verdictText = "";
    private MediaPlayer player;          // 本地音频播放
    /**
     * The audio row tapped last; playLocal uses it to detect a second tap on the row that is
     * playing and to reset that row's color.
     */
    private TextView nowPlayingRow;

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        setContentView(buildUi());
        // The "pkg" extra is optional; with no intent or no extra the screen just waits for the
        // user to pick a file.
        String pkg = (getIntent()==null) ? null : getIntent().getStringExtra("pkg");
        if(pkg != null) openPkgUnpack(pkg);     // 带包名进来：有存档就直接出结果
    }

    /** 每个软件一份「上次存档」：本机缓存里，不上传 */
    private File reportFile(String pkg){
        // The name joins package and versionCode, e.g. pkg_12.txt for version 12, so an updated
        // app gets a new report instead of the old one. If the package is not installed the lookup
        // throws and null is returned, which turns saving off.
        try{
            PackageInfo p = getPackageManager().getPackageInfo(pkg, 0);
            File dir = new File(getFilesDir(), "unpack_cache");
            if(!dir.exists()) dir.mkdirs();
            return new File(dir, pkg + "_" + p.versionCode + ".txt");
        }catch(Exception e){ return null; }
    }

    /** 点【解包】：有上次存的安装包 → 直接再解一次；有上次的文字存档 → 秒出
     *  都没有 → 解这次这个，结果自动存成文字档，下次秒开 */
    private void openPkgUnpack(final String pkg){
        // rep is null when the package lookup fails; the steps below then fall back to the default
        // cache directory, and saveReport writes nothing.
        final File rep = reportFile(pkg);
        // 首选：用本机存下的 APK 再解一次（结果最全）
        File dir = (rep!=null) ? rep.getParentFile() : new File(getFilesDir(),"unpack_cache");
        // The cached APK shares the report's name stem but ends in .apk; any lookup failure leaves
        // arch null, so this shortcut is skipped.
        File arch = null;
        try{ PackageInfo p=getPackageManager().getPackageInfo(pkg,0);
             arch = new File(dir, pkg+"_"+p.versionCode+".apk"); }catch(Exception e){}
        // A zero-length file counts as missing, because it cannot be opened as a zip.
        if(arch!=null && arch.exists() && arch.length()>0){
            tvInfo.setText("上次解过这个软件，直接出上次的结果（存档在本机，不上传）");
            // workFile is set so that export and audio playback read this same archive; the
            // analysis runs off the UI thread because it reads the whole file.
            final File f=arch; new Thread(()->{ workFile=f; analyze(f); }).start();
            return;
        }
        // 再来：重开上次存下的文字摘要（秒出）
        if(rep!=null && rep.exists()){ showCachedReport(rep); return; }
        // 都没有 → 解这次，把结果自动存下
        tvInfo.setText("解包中…第一次会花几秒钟，结果会存下来，下次秒开");
        // Copies the installed APK from its sourceDir into the cache on a worker thread, because
        // the copy and the later scan read the whole file.
        new Thread(() -> {
            File f = null;
            try{
                ApplicationInfo ai = getPackageManager().getApplicationInfo(pkg, 0);
                PackageInfo pkgInfo = getPackageManager().getPackageInfo(pkg, 0);
                File dd = new File(getFilesDir(), "unpack_cache");
                if(!dd.exists()) dd.mkdirs();
                f = new File(dd, pkg + "_" + pkgInfo.versionCode + ".apk");
                // Copies only when no non-empty copy exists, e.g. a second open of version 12
                // reuses pkg_12.apk without reading sourceDir again.
                if(!f.exists() || f.length()==0){
                    InputStream in = new FileInputStream(ai.sourceDir);
                    FileOutputStream out = new FileOutputStream(f);
                    byte[] buf = new byte[16384]; int n;
                    while((n=in.read(buf))>0) out.write(buf,0,n);
                    out.close(); in.close();
                }
            }catch(Exception e){ if(f != null) f.delete(); f = null; }   // 拷了一半的副本不留，免得下次当成完整存档
            final File fin = f;
            // tvInfo and the other views may only be touched on the UI thread, so the result is
            // handed back there.
            runOnUiThread(() -> {
                if(fin != null && fin.length()>0){
                    workFile = fin;
                    tvInfo.setText("解包中…第一次会花几秒钟，结果会存下来，下次秒开");
                    // saveReport is posted from the same worker right after analyze returns, and
                    // analyze has already posted its own view update. Both go through the main
                    // thread's queue in that order, so the report copies the finished view texts.
                    new Thread(() -> { analyze(fin); runOnUiThread(() -> saveReport(pkg, fin, rep)); }).start();
                } else {
                    tvInfo.setText("这个软件的安装包读不出来（系统软件可能被拆分成多个包）");
                }
            });
        }).start();
    }

    /** 把这次解包出来的文字结果存成本机文字档 */
    private void saveReport(String pkg, File apk, File rep){
        // With no report file (package not installed) nothing is saved.
        if(rep==null) return;
        try{
            StringBuilder sb=new StringBuilder();
            // The report copies the current view texts instead of recomputing them, so it depends
            // on analyze's UI update having run first.
            sb.append("📄 ").append(pkg).append('\n').append(tvInfo.getText()).append('\n').append(verdictText).append('\n');
            // Hidden sections are left out; for example tvSigs stays hidden when there were no
            // hits, so the saved report then has no signature list.
            if(tvStats.getVisibility()==View.VISIBLE) sb.append(tvStats.getText()).append('\n');
            if(tvPerms.getVisibility()==View.VISIBLE) sb.append(tvPerms.getText()).append('\n');
            if(tvSigs.getVisibility()==View.VISIBLE) sb.append(tvSigs.getText()).append('\n');
            sb.append("\n—— 这是上次解包存下来的结果 ——");
            FileOutputStream out = new FileOutputStream(rep);
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
        }catch(Exception e){}
    }

    /**
     * Replaces the whole layout with a scrolling, selectable text view of the saved report, so the
     * picker and result panels are not shown in this mode. A read failure leaves the normal screen
     * in place.
     */
    private void showCachedReport(File f){
        try{
            byte[] data = Files.readAllBytes(f.toPath());
            String txt = new String(data, StandardCharsets.UTF_8);
            TextView v = new TextView(this);
            v.setText(txt); v.setTextSize(13); v.setTextColor(0xFFECEFF1); v.setTextIsSelectable(true);
            // 16 dp converted to pixels for the padding.
            int p=(int)(16*getResources().getDisplayMetrics().density);
            ScrollView sv=new ScrollView(this); sv.addView(v, new ViewGroup.LayoutParams(-1,-2)); sv.setPadding(p,p,p,p);
            setContentView(sv);
        }catch(Exception e){}
    }

    @Override protected void onActivityResult(int req, int res, Intent data){
        super.onActivityResult(req, res, data);
        // Cancelled pickers and results without a URI are ignored.
        if(res != RESULT_OK || data==null || data.getData()==null) return;
        if(req == REQ_PICK){
            // Hides the previous results before the new file is copied.
            clearPanel();
            if(!loadToCache(data.getData())){ tvInfo.setText("这个文件读不出来，换个文件试试"); return; }
            // Captures the file before starting the thread, so the worker scans this copy even if
            // workFile is reassigned later.
            final File f = workFile;
            new Thread(() -> analyze(f)).start();
        } else if(req == REQ_TREE){
            exportToTree(data.getData());
        }
    }

    /** 把用户选的文件流式存到缓存（不进内存），返回是否读到内容 */
    private boolean loadToCache(Uri uri){
        try{
            if(workFile != null) workFile.delete();
            // Picked files always land at unpack_tmp.bin in the cache directory, replacing the
            // previous work file.
            workFile = new File(getCacheDir(), "unpack_tmp.bin");
            InputStream in = getContentResolver().openInputStream(uri);
            FileOutputStream out = new FileOutputStream(workFile);
            byte[] buf = new byte[16384]; int n;
            while((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.close(); in.close();
            // A zero-length copy counts as failure, so an empty document is reported as
            // unreadable.
            return workFile.length() > 0;
        }catch(Exception e){ return false; }
    }

    /** 扫描整个压缩包：统计、抽图预览、列音频（延迟解压）、读 dex、查特征、查权限 */
    private synchronized void analyze(File f){
        // Anything java.util.zip cannot open as a zip ends here; only the error message is posted
        // and no other state changes.
        ZipFile zip; try{ zip = new ZipFile(f); }catch(Exception e){
            runOnUiThread(() -> tvInfo.setText("拆不开：这不是标准的安装包/压缩包（可能是加密压缩包）")); return; }
        try{
            // Per-category counters; every non-directory entry lands in exactly one of them, so
            // their sum is the file count shown.
            int imgs=0, auds=0, dexs=0, sos=0, other=0; long totalRaw=0;
            int cheatAssets=0; // 已知外挂家族的伴生文件
            List<String> dexNames = new ArrayList<>();
            List<ZipEntry> imgEntries=new ArrayList<>(), audEntries=new ArrayList<>();
            // Dex entries match "classes", optional digits, then ".dex", anywhere in the path,
            // e.g. classes.dex, classes2.dex or assets/classes3.dex.
            List<ZipEntry> dexEntries=new ArrayList<>();
            // Set when any .so entry name is flagged by VirusSignatures.isEncryptedCode; it later
            // drives the packed-code verdicts.
            boolean encryptedCode=false;
            // Entries are sorted by lower-cased suffix in a fixed order: images, audio, dex, .so,
            // companion files, then other. A name that fits several rules counts only under the
            // first.
            for(ZipEntry e : Collections.list(zip.entries())){
                if(e.isDirectory()) continue;
                String n = e.getName().toLowerCase(Locale.US);
                totalRaw += e.getSize();
                // totalRaw above adds each entry's uncompressed size from the zip directory; image
                // entries are also kept for thumbnails.
                if(n.endsWith(".png")||n.endsWith(".jpg")||n.endsWith(".jpeg")||n.endsWith(".webp")||n.endsWith(".gif")){ imgs++; imgEntries.add(e); }
                else if(n.endsWith(".ogg")||n.endsWith(".mp3")||n.endsWith(".wav")||n.endsWith(".m4a")||n.endsWith(".flac")){ auds++; audEntries.add(e); }
                else if(n.matches(".*/?classes[0-9]*\\.dex")){ dexs++; dexNames.add(e.getName()); dexEntries.add(e); }
                else if(n.endsWith(".so")){ sos++; if(VirusSignatures.isEncryptedCode(e.getName())) encryptedCode=true; }
                else if(VirusSignatures.isCheatAsset(e.getName())){ cheatAssets++; other++; }
                else other++;
            }
            // The count is the sum of the five categories, e.g. 40 images, 3 audio, 2 dex, 5 so
            // and 50 other give 100 files.
            final String infoText="📄 "+f.getName()+"（"+humanSize(f.length())+"）\n📦 里面共 "+(imgs+auds+dexs+sos+other)+" 个文件，解开约 "+humanSize(totalRaw);
            // ===== 超大包(>500MB)自动进省资源模式 =====
            final boolean bigMode = f.length() > (500L*1024*1024);
            // Files over 500 MB (524,288,000 bytes) skip the whole-file scan and get at most 50
            // thumbnails instead of 100.
            final String sizeNote = bigMode ? "⚠️ 这个包超过 500MB，已开启大包保护：跳过整包深扫、缩略图限 50 张，绝不让它把护盾撑爆。\n" : "";
            // Cleared before the dex pass so that matches from a previously scanned file do not
            // carry over into this verdict.
            hits.clear();
            // dex 直接在 zip 流里扫（不落盘，省空间）
            for(ZipEntry de : dexEntries){
                // Each dex is streamed straight from the zip; a failing entry is skipped and the
                // others are still scanned.
                try{
                    InputStream is = zip.getInputStream(de);
                    try{
                        scanStream(is, "dex");
                    }catch(Exception e){}
                }catch(Exception e){}
            }
            // 再把整个文件扫一遍；大包跳过这一遍
            if(!bigMode) scanWholeFile(f);
            // md5 is null if hashing fails, and the hash lookups below then get null.
            String md5 = md5File(f);
            permDesc.clear();
            // getPackageArchiveInfo returns null for archives that are not APKs, and the
            // permission section then says none could be read.
            PackageInfo pi = getPackageManager().getPackageArchiveInfo(f.getAbsolutePath(), PackageManager.GET_PERMISSIONS);
            String permText;
            if(pi!=null && pi.requestedPermissions!=null){
                StringBuilder sp=new StringBuilder("🔐 它要的权限：\n");
                // Every permission is counted, but only those with a non-null description are
                // listed and counted as needing attention.
                for(String p : pi.requestedPermissions){
                    String desc = VirusSignatures.describePermission(p);
                    if(desc!=null) sp.append("   ").append(desc).append('\n');
                    permDesc.add(p);
                }
                // Shown only when the manifest yields an empty permission array.
                if(permDesc.size()==0) sp.append("   （没要任何敏感权限）");
                // E.g. 12 requested permissions with 3 described give a total of 12, with 3 to
                // watch.
                int dangerous=0; for(String p : permDesc) if(VirusSignatures.describePermission(p)!=null) dangerous++;
                sp.append("   共要 "+permDesc.size()+" 项权限，其中 "+dangerous+" 项需要留意");
                permText = sp.toString();
            } else permText = "🔐 清单没读出权限（可能是加密过的安装包）";
            StringBuilder rest=new StringBuilder();
            rest.append(sizeNote).append("🎨 图片 "+imgs+" 张   🎵 音效 "+auds+" 个   💻 代码 "+dexs+" 个 dex（"+sos+" 个 so 库）   📄 其他 "+other+" 个");
            String statsText = rest.toString();

            // ——图片按大小排序，大的优先；大包只挑最大 50 张——
            imgEntries.sort((a,b)->Long.compare(b.getSize(), a.getSize()));
            final List<Object[]> thumbs=new ArrayList<>(); int shown=0;
            int thumbCap = bigMode ? 50 : 100;
            // An image that fails to decode uses no slot, so the loop moves past it until the cap
            // is reached or entries run out.
            for(ZipEntry e : imgEntries){ if(shown>=thumbCap) break;
                Bitmap bm = decodeThumb(zip, e); if(bm==null) continue;
                // Each thumbnail keeps its bitmap, entry name and size for the tap toast.
                thumbs.add(new Object[]{bm, e.getName(), e.getSize()}); shown++; }
            final int shownCount=shown;

            // True when any hit's signature is marked high; this separates the red branch from the
            // yellow ones below.
            final boolean hasHigh = hits.stream().anyMatch(h->h.sig.high);

            // ——先从软件身份判断结果（大厂不误报、已知游戏外挂家族直接判毒）——
            final String aPkg = (pi==null) ? null : pi.packageName;
            // 已知锁机包：包名或 md5 命中
            final boolean knownLocker = VirusSignatures.isKnownLocker(aPkg) || VirusSignatures.isKnownLockerMd5(md5);
            // The label is used only for the list lookups; if loading it fails it stays null.
            String aLabel=null;
            if(pi!=null && pi.applicationInfo!=null){
                try{ aLabel=pi.applicationInfo.loadLabel(getPackageManager()).toString(); }catch(Exception e){}
            }
            // 病毒名单：包名/软件名点名 → 判毒；疑似 → 疑似
            YouLongVirusDb.asyncRefresh(this);
            final boolean virusCertain = YouLongVirusDb.certainHit(this, aPkg, aLabel);
            // The suspect check runs only without a certain hit, so the two flags are never both
            // true.
            final boolean virusSuspect = !virusCertain && YouLongVirusDb.suspectHit(this, aPkg, aLabel);
            // A package counts as a cheat either by its name or by any companion file counted in
            // the entry loop.
            final boolean knownCheat = VirusSignatures.isKnownCheat(aPkg) || cheatAssets>0;
            final boolean knownPrank = VirusSignatures.isKnownPrank(aPkg) || VirusSignatures.isKnownPrankMd5(md5);
            final boolean bigVendor = VirusSignatures.isBigVendor(aPkg);
            // High-risk permissions are the ones whose description starts with the red-circle
            // marker.
            boolean hasHighPerm=false;
            if(pi!=null && pi.requestedPermissions!=null) for(String p : pi.requestedPermissions){
                String d=VirusSignatures.describePermission(p);
                if(d!=null && d.startsWith("🔴")){ hasHighPerm=true; }
            }

            // ——结论：身份情报定基调，再按命中分级——
            StringBuilder sv=new StringBuilder();
            // The branches run in priority order and only the first match sets the verdict: known
            // locker, certain list hit, cheat family, prank, suspect hit, high signature, packed
            // code, other hits, high-risk permission, then clean. E.g. a big-vendor app with a
            // high hit turns yellow, while the same hit in an unknown app turns red.
            if(knownLocker){
                verdictColor="red";
                sv.append("🚨 已知锁机家族/锁机应用：这个包在咱们的锁机实名名单里（").append(aPkg).append("）。")
                  .append("强锁类应用装上就会定时锁屏、赖着不让你关，锁机木马还会开机弹勒索页要钱。")
                  .append("别装，见一个拦一个");
            }
            else if(virusCertain){
                verdictColor="red";
                sv.append("🚨 病毒名单点名（100% 病毒档）：包名或应用名在云端病毒名单上。")
                  .append("按哥的规矩：识别到就直接拦，不管它正不正规。护盾见它一次拦一次，删不删你定");
            }
            else if(knownCheat){
                verdictColor="red";
                sv.append("🚨 已知「直装」外挂家族：");
                if(VirusSignatures.isKnownCheat(aPkg)) sv.append("包名在咱们的实名库里（").append(aPkg).append("）");
                else sv.append("包里带了外挂家族的藏货文件"+(cheatAssets>0?("（伴生文件 ×"+cheatAssets+"）"):""));
                sv.append("，卡密收费、内藏子包、绘制注入是这家的标配。删不删你定，装上多半是白花钱还担风险");
                }
            else if(knownPrank){
                // Pranks get yellow, not red, even when they match by hash.
                verdictColor="yellow";
                sv.append("🟠 已知整蛊/恶作剧软件：这个包在咱们的整蛊实名库里（不偷钱、不锁机）。")
                  .append("套路是进 App 就满音量循环放歌、隐藏导航栏、拦返回键吓唬人。")
                  .append("不是病毒，但别拿来整老人小孩，删不删你定");
          }
            else if(virusSuspect){
                verdictColor="yellow";
                sv.append("🟠 病毒名单疑似点名：包名或应用名跟云端病毒名单对上了（疑似档/关键字档）。")
                  .append("疑似名单里有正经应用也有坏货，建议拆包安检全扫一遍再决定");
            }
            else if(hasHigh && bigVendor){
                verdictColor="yellow";
                sv.append("🟠 大厂应用（").append(aPkg).append("）：代码里扫到 ").append(hits.size()).append(" 条与木马相似的特征，但这家的推送/热修复/崩溃上报功能本来就会命中这些特征，")
                  .append("大概率是功能需要，不是木马。疑似命中仅供参考，删不删你定");
            }
            else if(hasHigh){
                verdictColor="red";
                sv.append("🚨 疑似风险应用：代码里发现与木马相似的特征（恶意锁机/刷机木马等）。")
                  .append("仅供你参考，删不删你定（删除走系统确认窗，不会偷偷删）");
            }
            else if(encryptedCode && bigVendor){
                verdictColor="yellow";
                sv.append("🟠 大厂应用（").append(aPkg).append("）：用了加固壳，自家应用把代码加密藏起来")
                  .append("是常规操作，大概率是功能需要，不是木马。疑似命中仅供参考，删不删你定");
        }
            else if(encryptedCode){
                verdictColor="red";
                sv.append("🚨 疑似风险应用：代码被加壳加密，真实行为藏起来了看不清。")
                  .append("仅供你参考，删不删你定");
        }
            else if(!hits.isEmpty()){
                verdictColor="yellow";
                sv.append("🟠 需要留意：命中 ").append(hits.size()).append(" 条特征，单看不算坏，多看几个再决定");
      }
            else if(hasHighPerm){
                verdictColor="yellow";
                sv.append("🟡 没有锁机，但是有风险权限：读完全部代码也没查出锁机等危险行为，可清单里带着高危权限。")
                  .append("先别急着信，也别随便给敏感权限");
      }
            else{
                verdictColor="green";
                sv.append("✅ 未命中已知病毒特征。注意：这只能说明它没有常见病毒行为，不能保证绝对安全");
      }
            // Written on the worker thread and read later on the UI thread by applyVerdict and
            // saveReport.
            verdictText = sv.toString();

            // The zip is closed at the end of the UI task rather than on this thread.
            // All view changes happen in this single posted task.
            runOnUiThread(() -> {
                tvInfo.setText(infoText);
                tvPerms.setText(permText); tvPerms.setVisibility(View.VISIBLE);
                tvStats.setText(statsText); tvStats.setVisibility(View.VISIBLE);
                // 预览图
                previewRow.removeAllViews();
                // Five thumbnails per row: a new horizontal row starts whenever col is a multiple
                // of 5, e.g. 12 thumbnails give rows of 5, 5 and 2.
                LinearLayout line=null; int col=0;
                for(Object[] t : thumbs){
                    if(col%5==0){ line=new LinearLayout(this); line.setOrientation(LinearLayout.HORIZONTAL); previewRow.addView(line); }
                    ImageView iv=new ImageView(this); iv.setImageBitmap((Bitmap)t[0]);
                    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dip(96), dip(96));
                    lp.setMargins(dip(6),0,dip(6),dip(4)); iv.setLayoutParams(lp); iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    final String nm=(String)t[1]; final long sz=(long)t[2];
                    // The toast shows the entry path with a leading slash and its size.
                    iv.setOnClickListener(v2 -> Toast.makeText(this,"图："+("/"+nm)+"（"+humanSize(sz)+"）", Toast.LENGTH_SHORT).show());
                    line.addView(iv); col++;
                }
                // The preview box stays hidden when no image decoded.
                previewBox.setVisibility(shownCount>0 ? View.VISIBLE : View.GONE);
                // 音频（大文件优先，最多显示100个：先占字节数排序，前100名显示）
                audList.removeAllViews(); int ac=0;
                // Audio is sorted largest first and capped at 100 rows, whatever the archive size.
                audEntries.sort((x,y)->Long.compare(y.getSize(), x.getSize()));
                for(ZipEntry e : audEntries){ if(ac>=100) break;
                    TextView row=new TextView(this); row.setText("🎵 "+e.getName()+"（"+humanSize(e.getSize())+"）");
                    row.setTextColor(0xFFECEFF1); row.setTextSize(13); row.setPadding(dip(8),dip(6),dip(8),dip(6));
                    // Audio is only extracted when its row is tapped, so analysis writes no audio
                    // files.
                    row.setOnClickListener(v -> playLocal(e.getName(), row));
                    audList.addView(row); ac++;
                }
                audBox.setVisibility(ac>0 ? View.VISIBLE : View.GONE);
                // 危险代码片段 + 结论 + 导出
                renderCode();
                applyVerdict();
                renderSigs();
                exportBtn.setVisibility(View.VISIBLE);
                // Errors while closing the zip are ignored.
                try{ zip.close(); }catch(Exception e){}
            });
        }catch(Exception e){
            // Any failure after the zip opened reports a generic message and closes the zip.
            runOnUiThread(() -> tvInfo.setText("拆包时出了点问题，这个包可能不完整或被加密过"));
            try{ zip.close(); }catch(Exception e2){}
        }
    }

    /** 本地播放音频条目（第一次点才解到缓存播；正在播的再点一下就停） */
    private void playLocal(String entryName, TextView row){
        // Worked out before stopPlayer releases the player; a second tap on the row that is
        // playing therefore only stops it.
        boolean wasPlaying = row==nowPlayingRow && player!=null && player.isPlaying();
        stopPlayer();
        // Puts the previously highlighted row back to the normal color.
        if(nowPlayingRow!=null) nowPlayingRow.setTextColor(0xFFECEFF1);
        nowPlayingRow = row;
        if(wasPlaying) return;
        try{
            // One folder per archive (its name and when it was written), so an entry path that an
            // earlier archive also had never plays that archive's copy.
            File dir = new File(getFilesDir(), "unpack_cache/media/" + workFile.getName() + "_" + workFile.lastModified());
            if(!dir.exists()) dir.mkdirs();
            // Flattens the entry path into one file name and keeps at most the last 150
            // characters, e.g. res/raw/a.ogg becomes res_raw_a.ogg.
            String safe = entryName.replace('/','_'); if(safe.length()>150) safe=safe.substring(safe.length()-150);
            File out = new File(dir, safe);
            // Extracted on the first tap only; later taps on the same archive reuse the cached file.
            if(!out.exists() || out.length()==0){
                // Reopens workFile, so it must still point at the archive that filled the list.
                ZipFile zf = new ZipFile(workFile); ZipEntry e = zf.getEntry(entryName);
                InputStream in = zf.getInputStream(e); FileOutputStream fo = new FileOutputStream(out);
                byte[] buf=new byte[16384]; int nn; while((nn=in.read(buf))>0) fo.write(buf,0,nn);
                fo.close(); in.close(); zf.close();
            }
            // Highlight color while the row is playing.
            row.setTextColor(0xFF80DEEA);
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            player.setDataSource(out.getAbsolutePath());
            // Puts the row color back when playback ends by itself.
            player.setOnCompletionListener(mp -> { if(row!=null) row.setTextColor(0xFFECEFF1); });
            // prepare is synchronous, so the local file is ready before start.
            player.prepare(); player.start();
        }catch(Exception e){
            // On failure the row goes back to normal and a toast explains it.
            row.setTextColor(0xFFECEFF1);
            Toast.makeText(this,"这条音频放不出来（可能不是标准音频格式）", Toast.LENGTH_SHORT).show();
        }
    }
    private void stopPlayer(){
        // Stops and then releases; if either throws, the reference is still cleared so the next
        // tap builds a fresh player.
        try{ if(player!=null){ player.stop(); player.release(); player=null; } }catch(Exception e){ player=null; }
    }
    /**
     * Playback stops whenever the activity leaves the foreground.
     */
    @Override protected void onPause(){ super.onPause(); stopPlayer(); }
    @Override protected void onDestroy(){ super.onDestroy(); stopPlayer(); }

    // ===== 流式特征扫描：块尾保留 4KB，防止特征被块边界切断 =====
    private void scanStream(InputStream in, String tag){
        if(in==null) return;
        try{
            // After each block the last 4096 bytes move to the front and the next read appends
            // after them, so a pattern of up to 4097 bytes that spans two reads is still found.
            // E.g. a first read of 8,388,608 bytes is scanned, 4096 are kept, and the next read
            // adds at most 8,384,512.
            byte[] buf = new byte[8<<20]; // 8MB 块
            int carry = 0;
            int n;
            while((n=in.read(buf, carry, buf.length-carry)) > 0){
                int total = carry + n;
                scanBlob(buf, total, tag);
                int keep = Math.min(4096, total);
                System.arraycopy(buf, total-keep, buf, 0, keep);
                carry = keep;
            }
            // Rescans the kept tail after the last read; any match there was already recorded, so
            // scanBlob's duplicate check drops it.
            if(carry > 0) scanBlob(buf, carry, tag);
            in.close();
        }catch(Exception e){}
    }
    private void scanBlob(byte[] blob, int len, String tag){
        if(blob==null||len<=0) return;
        for(VirusSignatures.Sig s : VirusSignatures.DEX_SIGS){
            // The pattern is turned into bytes with the platform default charset.
            byte[] pat = s.pattern.getBytes();
            // Only the first occurrence in the block is used for the snippet.
            int pos = indexOfBlob(blob, len, pat);
            if(pos >= 0){
                // Duplicates are judged by pattern text, so the first snippet found for a
                // signature is the one kept.
                boolean dup=false; for(SigHit h:hits) if(h.sig.pattern.equals(s.pattern)) dup=true;
                if(!dup) hits.add(new SigHit(s, snippetAround(blob, len, pos, pat)));
            }
        }
    }
    /**
     * Plain byte-by-byte search over the first len bytes; it returns -1 for an empty needle or
     * when len is shorter than the needle.
     */
    private static int indexOfBlob(byte[] hay, int len, byte[] needle){
        if(needle.length==0 || len<needle.length) return -1;
        for(int i=0;i<=len-needle.length;i++){
            boolean ok=true;
            for(int j=0;j<needle.length;j++) if(hay[i+j]!=needle[j]){ ok=false; break; }
            if(ok) return i;
        }
        return -1;
    }
    private static String snippetAround(byte[] blob, int len, int pos, byte[] pat){
        // Takes 24 bytes on each side, clamped to the block, e.g. a 10-byte pattern at 5 gives
        // bytes 0 to 38.
        int start = Math.max(0, pos-24);
        int end = Math.min(len, pos+pat.length+24);
        StringBuilder sb=new StringBuilder();
        for(int i=start;i<end;i++){
            // Printable ASCII is kept, zero bytes become spaces, other bytes become a middle dot,
            // and the result is trimmed.
            int c = blob[i] & 0xFF;
            if(c>=32 && c<127) sb.append((char)c);
            else if(c==0) sb.append(' ');
            else sb.append('\u00b7');
        }
        return sb.toString().trim();
    }
    /**
     * Scans the archive's raw bytes as stored; the dex pass above covers the decompressed dex
     * content.
     */
    private void scanWholeFile(File f){
        try{
            InputStream in = new FileInputStream(f);
            scanStream(in, "raw");
        }catch(Exception e){}
    }

    /**
     * Returns the 32-character lower-case hex digest, or null if the file cannot be read.
     */
    private String md5File(File f){
        try{
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(f);
            byte[] buf = new byte[65536]; int n;
            while((n=in.read(buf))>0) md.update(buf,0,n);
            in.close();
            StringBuilder sb=new StringBuilder();
            for(byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        }catch(Exception e){ return null; }
    }

    /**
     * Shows only hits with a non-empty snippet; the box stays hidden when there are none.
     */
    private void renderCode(){
        boolean any=false; for(SigHit h:hits) if(h.snippet!=null && !h.snippet.isEmpty()){ any=true; break; }
        if(!any){ codeBox.setVisibility(View.GONE); return; }
        // 清除旧的代码文本行
        codeBox.removeViews(1, codeBox.getChildCount()-1);
        for(SigHit h : hits){
            if(h.snippet==null || h.snippet.isEmpty()) continue;
            TextView t=new TextView(this);
            // High signatures get the alarm mark and red text, the others the warning mark and
            // yellow text.
            t.setText((h.sig.high?"🚨 ":"⚠️ ")+h.sig.title+"\n"+h.snippet);
            t.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            t.setTextSize(11); t.setTextColor(h.sig.high?0xFFFF8A80:0xFFFFD54F);
            t.setBackgroundColor(0x22FFFFFF); t.setPadding(dip(8),dip(6),dip(8),dip(6));
            codeBox.addView(t, new LinearLayout.LayoutParams(-1,-2));
        }
        codeBox.setVisibility(View.VISIBLE);
    }
    private void renderSigs(){
        // The section is hidden when nothing matched.
        if(hits.isEmpty()){ tvSigs.setVisibility(View.GONE); return; }
        StringBuilder sb=new StringBuilder("🔍 命中的特征（大白话解释）：\n");
        for(SigHit h : hits){
            sb.append("• ").append(h.sig.high?"🚨":"⚠️").append(h.sig.title).append('\n');
            sb.append("   ").append(h.sig.explain).append('\n');
        }
        sb.append("特征仅供参考：装不装你自己说了算，本应用不会替你卸载任何东西。");
        tvSigs.setText(sb.toString());
        tvSigs.setVisibility(View.VISIBLE);
    }

    /** 导出：把缓存里的 zip 条目解压到用户选的目录树里 */
    private void exportToTree(Uri treeUri){
        // Kept outside the try so that finally can close it after a failure.
        ZipFile zip = null;
        try{
            zip = new ZipFile(workFile);
            int count=0;
            for(ZipEntry e : Collections.list(zip.entries())){
                if(e.isDirectory()) continue;
                // Flattens the path to one name, keeping at most the last 200 characters.
                String fname = e.getName().replace('/', '_'); if(fname.length()>200) fname=fname.substring(fname.length()-200);
                // Every entry is created directly in the root of the chosen tree.
                Uri doc = DocumentsContract.createDocument(
                        getContentResolver(), DocumentsContract.buildDocumentUriUsingTree(treeUri,
                        DocumentsContract.getTreeDocumentId(treeUri)), null, fname);
                // Entries with no created document are skipped and not counted.
                if(doc==null) continue;
                try(InputStream in = zip.getInputStream(e); OutputStream out = getContentResolver().openOutputStream(doc)){
                    byte[] buf=new byte[16384]; int n;
                    while((n=in.read(buf))>0) out.write(buf,0,n);
                }
                count++;
            }
            // count includes only entries whose data was fully written.
            Toast.makeText(this,"导出完成，共 "+count+" 个文件（同名会自动加序号）", Toast.LENGTH_LONG).show();
        }catch(Exception e){
            // The first failure stops the export; files already written stay in place.
            Toast.makeText(this,"导出中断：部分文件可能太大或没权限写", Toast.LENGTH_LONG).show();
        }finally{
            try{ if(zip!=null) zip.close(); }catch(Exception e){}
        }
    }

    /**
     * Same search as indexOfBlob, but it only reports whether a match exists.
     */
    private boolean contains(byte[] big, int len, byte[] small){
        if(small.length==0 || len<small.length) return false;
        for(int i=0;i<=len-small.length;i++){
            boolean ok=true;
            for(int j=0;j<small.length;j++) if(big[i+j]!=small[j]){ ok=false; break; }
            if(ok) return true;
        }
        return false;
    }

    /** 抽缩略图：按最长边约 300 像素缩小解码 */
    private Bitmap decodeThumb(ZipFile zip, ZipEntry e){
        try{
            // The first pass reads only the image size; a second stream is opened because the
            // first is consumed.
            BitmapFactory.Options o=new BitmapFactory.Options(); o.inJustDecodeBounds=true;
            try(InputStream is=zip.getInputStream(e)){ BitmapFactory.decodeStream(is, null, o); }
            // Sample size is the longest side divided by 300, at least 1, e.g. 1200×800 gives 4
            // and about 300×200 pixels.
            int s=Math.max(1, Math.max(o.outWidth,o.outHeight)/300);
            BitmapFactory.Options o2=new BitmapFactory.Options(); o2.inSampleSize=s;
            try(InputStream is=zip.getInputStream(e)){ return BitmapFactory.decodeStream(is, null, o2); }
        }catch(Exception e2){ return null; }
    }

    /**
     * E.g. 500 gives "500 B", 1536 gives "1.5 KB" and 5,242,880 gives "5.0 MB"; larger sizes stay
     * in MB.
     */
    private String humanSize(long b){
        if(b < 1024) return b+" B";
        if(b < 1024*1024) return String.format(Locale.US,"%.1f KB", b/1024.0);
        return String.format(Locale.US,"%.1f MB", b/1024.0/1024.0);
    }
    /**
     * Converts dp to whole pixels using the screen density.
     */
    private int dip(int v){ return Math.round(v*getResources().getDisplayMetrics().density); }
    /**
     * Resets the panel to a waiting state and hides every result section and the export button.
     */
    private void clearPanel(){
        tvInfo.setText("正在拆包，稍等……"); tvVerdict.setVisibility(View.GONE);
        tvStats.setVisibility(View.GONE); tvPerms.setVisibility(View.GONE); tvSigs.setVisibility(View.GONE);
        previewBox.setVisibility(View.GONE); audBox.setVisibility(View.GONE); codeBox.setVisibility(View.GONE);
        exportBtn.setVisibility(View.GONE);
    }

    /**
     * A matched signature together with the text snippet around its first match.
     */
    private static class SigHit{ VirusSignatures.Sig sig; String snippet; SigHit(VirusSignatures.Sig s){this.sig=s;} SigHit(VirusSignatures.Sig s,String sn){this.sig=s;this.snippet=sn;} }

    /**
     * Red and yellow get their own colors; any other value shows as green.
     */
    private void applyVerdict(){
        tvVerdict.setText(verdictText);
        tvVerdict.setTextColor(verdictColor.equals("red") ? 0xFFFF8A80 : verdictColor.equals("yellow") ? 0xFFFFD54F : 0xFFA5D6A7);
        tvVerdict.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the whole screen in code: a scrolling column of sections over a background, plus a
     * drag handle overlaid on the left edge.
     */
    private FrameLayout buildUi(){
        FrameLayout root=new FrameLayout(this); root.setBackgroundResource(R.drawable.bg_main);
        ScrollView sv=new ScrollView(this);
        LinearLayout col=new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        int pad=dip(20); col.setPadding(pad,dip(16),pad,dip(20)); sv.addView(col); root.addView(sv,new FrameLayout.LayoutParams(-1,-1));

        // 左侧滑块：上下拖动来滚动整个界面
        TextView handle = new TextView(this);
        handle.setText("⇅");
        handle.setTextSize(16); handle.setTextColor(0xFFFFFFFF);
        handle.setGravity(Gravity.CENTER);
        handle.setAlpha(0.55f);
        GradientDrawable hbg = new GradientDrawable();
        hbg.setColor(0x6637474F); hbg.setCornerRadius(dip(16));
        handle.setBackground(hbg);
        FrameLayout.LayoutParams hlp = new FrameLayout.LayoutParams(dip(32), dip(56), Gravity.LEFT|Gravity.CENTER_VERTICAL);
        hlp.leftMargin = dip(2);
        root.addView(handle, hlp);
        // Dragging the handle maps finger travel onto the full scroll range.
        handle.setOnTouchListener(new View.OnTouchListener(){
            float downY = 0; int startScroll = 0;
            @Override public boolean onTouch(View v, MotionEvent ev){
                switch(ev.getActionMasked()){
                    case MotionEvent.ACTION_DOWN:
                        // Returning true on down is what makes the handle receive the following
                        // move events.
                        downY = ev.getRawY(); startScroll = sv.getScrollY(); handle.setAlpha(1f); return true;
                    case MotionEvent.ACTION_MOVE:
                        // E.g. content 3000, viewport 1000 and handle 56 give max 2000 and travel
                        // 944; a 472 px drag is 0.5 of travel and adds 1000 to the scroll.
                        int max = Math.max(1, sv.getChildAt(0).getHeight() - sv.getHeight());
                        float travel = Math.max(1, sv.getHeight() - handle.getHeight());
                        float frac = (ev.getRawY() - downY) / travel;
                        int target = Math.round(startScroll + max * frac);
                        sv.smoothScrollTo(0, Math.max(0, Math.min(max, target)));
                        return true;
                    case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
                        // Dims the handle again when the drag ends or is cancelled.
                        handle.setAlpha(0.55f); return true;
                    default: return false;
                }
            }
        });

        // 顶部退出 X
        TextView close = new TextView(this);
        close.setText("✕");
        close.setTextColor(0xFFB0BEC5); close.setTextSize(20);
        close.setPadding(dip(4),dip(8),dip(4),dip(8));
        // Closing just finishes the activity.
        close.setOnClickListener(v -> finish());
        col.addView(close);

        tvTitle=new TextView(this); tvTitle.setText("🔍 拆包安检"); tvTitle.setTextColor(0xFFFFFFFF); tvTitle.setTextSize(24); tvTitle.setTypeface(null,Typeface.BOLD); col.addView(tvTitle);
        TextView sub=new TextView(this); sub.setText("选一个安装包或压缩包，我把它拆开给你看：里面有什么、要什么权限、像不像病毒。");
        sub.setTextColor(0xFF90A4AE); sub.setTextSize(13); sub.setPadding(0,dip(4),0,dip(12)); col.addView(sub);

        Button pick=new Button(this); pick.setText("📁 选择安装包 / 压缩包"); pick.setTextColor(0xFF212121); pick.setBackgroundResource(R.drawable.btn_primary);
        pick.setOnClickListener(v -> { Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*");
            i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/vnd.android.package-archive","application/zip","application/octet-stream"});
            startActivityForResult(i,REQ_PICK); });
        col.addView(pick, new LinearLayout.LayoutParams(-1,dip(52)));

        tvInfo=new TextView(this); tvInfo.setText("还没选文件。拆包只在本机进行，不上传任何东西。"); tvInfo.setTextColor(0xFFECEFF1); tvInfo.setTextSize(14); tvInfo.setPadding(0,dip(16),0,0); col.addView(tvInfo);

        tvVerdict=new TextView(this); tvVerdict.setTextSize(16); tvVerdict.setTypeface(null,Typeface.BOLD); tvVerdict.setVisibility(View.GONE); col.addView(tvVerdict);
        tvStats=new TextView(this); tvStats.setTextColor(0xFFECEFF1); tvStats.setTextSize(14); tvStats.setVisibility(View.GONE); col.addView(tvStats);
        tvPerms=new TextView(this); tvPerms.setTextColor(0xFFECEFF1); tvPerms.setTextSize(14); tvPerms.setVisibility(View.GONE); col.addView(tvPerms);

        previewBox=new LinearLayout(this); previewBox.setOrientation(LinearLayout.VERTICAL); previewBox.setVisibility(View.GONE);
        TextView pv=new TextView(this); pv.setText("🖼 图片预览（大文件优先排前面——锁机空壳的真面目往往就是包里最大的那张图。点图看文件名，最多显示 100 张，每行 5 张）："); pv.setTextColor(0xFFB0BEC5); pv.setTextSize(13); pv.setPadding(0,dip(12),0,dip(6)); previewBox.addView(pv);
        // previewRow holds the horizontal thumbnail rows that analyze adds.
        previewRow=new LinearLayout(this); previewRow.setOrientation(LinearLayout.VERTICAL); previewBox.addView(previewRow); col.addView(previewBox);

        audBox=new LinearLayout(this); audBox.setOrientation(LinearLayout.VERTICAL); audBox.setVisibility(View.GONE);
        TextView av=new TextView(this); av.setText("🎵 音频（点一下在本机播放，再点一下停止）："); av.setTextColor(0xFFB0BEC5); av.setTextSize(13); av.setPadding(0,dip(12),0,dip(6)); audBox.addView(av);
        audList=new LinearLayout(this); audList.setOrientation(LinearLayout.VERTICAL); audBox.addView(audList); col.addView(audBox);

        codeBox=new LinearLayout(this); codeBox.setOrientation(LinearLayout.VERTICAL); codeBox.setVisibility(View.GONE);
        // This header is codeBox's first child, which renderCode keeps.
        TextView cv=new TextView(this); cv.setText("💻 危险代码片段（从代码里原样摘出，仅本机显示，不上传）："); cv.setTextColor(0xFFB0BEC5); cv.setTextSize(13); cv.setPadding(0,dip(12),0,dip(6)); codeBox.addView(cv);
        col.addView(codeBox);

        TextView privacy=new TextView(this); privacy.setText("隐私说明：图片和音频只在这台手机上拆出来看/听，存在本机缓存里，一个字节都不会上传到任何服务器。");
        privacy.setTextColor(0xFF78909C); privacy.setTextSize(11); privacy.setPadding(0,dip(8),0,0); col.addView(privacy);

        tvSigs=new TextView(this); tvSigs.setTextColor(0xFFECEFF1); tvSigs.setTextSize(13); tvSigs.setVisibility(View.GONE); col.addView(tvSigs);

        exportBtn=new Button(this); exportBtn.setText("⬇ 导出里面所有文件（图片/音效/代码都会出来）"); exportBtn.setTextColor(0xFFECEFF1); exportBtn.setBackgroundResource(R.drawable.btn_ghost); exportBtn.setVisibility(View.GONE);
        exportBtn.setOnClickListener(v -> {
            // Export needs a work file; without one a toast asks the user to pick a package first.
            if(workFile==null){ Toast.makeText(this,"先选一个安装包再导出", Toast.LENGTH_SHORT).show(); return; }
            // The chosen directory returns through onActivityResult with REQ_TREE.
            Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE); startActivityForResult(i,REQ_TREE); });
        col.addView(exportBtn, new LinearLayout.LayoutParams(-1,dip(50)));

        TextView foot=new TextView(this); foot.setText("说明：拆包安检只是把包打开给你看，不会安装、不会运行里面的任何代码。特征库随版本更新，仅供参考。");
        foot.setTextColor(0xFF78909C); foot.setTextSize(12); foot.setPadding(0,dip(14),0,0); col.addView(foot);
        return root;
    }
}
