/*
 * Holds two constant strings that are injected together into a rendered slide-deck page: a
 * stylesheet and a self-running script. The stylesheet switches between three view modes using
 * classes on the root element (fy-list, fy-grid, fy-show) plus fy-notes-on, and only the script
 * sets those classes. The class names and data attributes (data-i, data-hidden, data-go,
 * data-href, fy-fit) used in both strings must therefore match the generated slide markup. Host
 * code drives the page through the globals fySetMode, fyGo, fyNext, fyPrev and fyNotes, and gets
 * state changes back through the bridge callbacks.
 */
package unnamed

/**
 * The stylesheet and interaction script for a rendered slide deck.
 *
 * The script scales each slide frame from the deck's `data-w`×`data-h` and reports to an optional
 * JavaScript bridge through `ready(total)`, `slideChanged(i,total)` (zero-based), `openLink(url)` and
 * `modeChanged(mode)`; missing bridge methods are ignored.
 */
internal object SlideDeckAssets {
    /**
     * Grid mode shows 2 columns, 3 from a 700px viewport and 4 from 1100px, and hides notes. Show
     * mode hides every slide except .fy-cur, centres it on black at full viewport height and gives
     * hidden slides full opacity. It shows notes only on the current slide, and only when
     * fy-notes-on is also set. The script sets .fy-frame's pixel size and scales .fy-stage by k;
     * the 0 0 transform origin makes the stage grow from the top-left corner so it exactly fills
     * the frame.
     */
    internal const val css = """html,body{margin:0;padding:0}
body{background:#5f6368;color:#000;font-family:sans-serif;-webkit-text-size-adjust:100%;text-size-adjust:100%;-webkit-tap-highlight-color:transparent}
.fy-deck{box-sizing:border-box;padding:12px 12px 40px;max-width:1200px;margin:0 auto}
.fy-slide{position:relative;margin:0 0 18px}
.fy-frame{position:relative;overflow:hidden;background:#fff;box-shadow:0 1px 4px rgba(0,0,0,.45)}
.fy-stage{position:absolute;left:0;top:0;transform-origin:0 0;overflow:hidden}
.fy-cap{display:flex;align-items:center;gap:8px;margin:6px 2px 0;font:500 12px/1.4 sans-serif;color:#e8eaed}
.fy-hid{background:rgba(255,255,255,.16);border-radius:10px;padding:1px 8px}
.fy-slide[data-hidden] .fy-frame{opacity:.55}
.fy-notes{display:none;margin-top:8px;padding:10px 14px;border-radius:10px;background:#fff;color:#202124;font:14px/1.5 sans-serif;overflow-wrap:break-word}
.fy-notes p{margin:0 0 6px}
.fy-notes p:last-child{margin-bottom:0}
.fy-notes-on .fy-notes{display:block}
.fy-grid .fy-deck{display:grid;grid-template-columns:repeat(2,minmax(0,1fr));gap:14px 12px;max-width:none}
@media (min-width:700px){.fy-grid .fy-deck{grid-template-columns:repeat(3,minmax(0,1fr))}}
@media (min-width:1100px){.fy-grid .fy-deck{grid-template-columns:repeat(4,minmax(0,1fr))}}
.fy-grid .fy-slide{margin:0;cursor:pointer}
.fy-grid .fy-notes,.fy-grid.fy-notes-on .fy-notes{display:none}
.fy-show body{background:#000}
.fy-show .fy-deck{padding:0;max-width:none}
.fy-show .fy-slide{display:none;margin:0}
.fy-show .fy-slide.fy-cur{display:flex;flex-direction:column;align-items:center;justify-content:center;min-height:100vh;box-sizing:border-box}
.fy-show .fy-frame{box-shadow:none;flex:none}
.fy-show .fy-cap{display:none}
.fy-show .fy-slide[data-hidden] .fy-frame{opacity:1}
.fy-show .fy-notes,.fy-show.fy-notes-on .fy-notes{display:none}
.fy-show.fy-notes-on .fy-cur .fy-notes{display:block;width:calc(100% - 24px);max-width:960px;max-height:30vh;overflow:auto;box-sizing:border-box;margin:10px 12px;background:#202124;color:#e8eaed}
.fy-s,.fy-g{position:absolute;box-sizing:border-box}
.fy-s>svg{position:absolute;left:0;top:0;overflow:visible}
.fy-tx{position:absolute;display:flex;flex-direction:column;box-sizing:border-box}
.fy-tc{display:flex;flex-direction:column;flex:none;min-width:0}
.fy-p{margin:0;white-space:pre-wrap;overflow-wrap:break-word;flex:none}
.fy-bu{display:inline-block;text-indent:0;white-space:pre}
.fy-clip{position:absolute;left:0;top:0;width:100%;height:100%;overflow:hidden}
.fy-img{position:absolute;max-width:none;max-height:none}
.fy-ph{position:absolute;left:0;top:0;right:0;bottom:0;display:flex;align-items:center;justify-content:center;background:#eceff1;color:#607d8b;font:600 14px sans-serif;border:1px dashed #b0bec5;box-sizing:border-box;overflow:hidden;text-align:center}
.fy-link{cursor:pointer}
.fy-play{position:absolute;left:50%;top:50%;width:56px;height:56px;margin:-28px 0 0 -28px;border-radius:50%;background:rgba(0,0,0,.55)}
.fy-play::after{content:'';position:absolute;left:22px;top:17px;border-style:solid;border-width:11px 0 11px 18px;border-color:transparent transparent transparent #fff}
.fy-t{border-collapse:collapse;table-layout:fixed;position:absolute;left:0;top:0}
.fy-t td{vertical-align:top;overflow:hidden;box-sizing:border-box}
.fy-chart{position:absolute;left:0;top:0;overflow:visible}"""

    /**
     * In show mode the scale is k = min(innerWidth/W, room/H), where room is the window height, or
     * 66% of it when notes are on and the current slide has some. For example, a 1080×2000 window
     * with a 960×540 deck gives min(1.125, 3.70) = 1.125, so the frame is 1080×607.5px. Other
     * modes use the first slide's clientWidth/W for every slide. Each .fy-fit box shrinks --fs by
     * 7% per pass, stopping at 0.3 or after 16 passes. This fitting runs once per visible slide,
     * as it comes within 300px of the viewport. Show-mode steps skip data-hidden slides and return
     * false at either end.
     */
    internal const val script = """(function(){
'use strict';
var root=document.documentElement;
var deck=document.querySelector('.fy-deck');
if(!deck)return;
var W=parseFloat(deck.getAttribute('data-w'))||960,H=parseFloat(deck.getAttribute('data-h'))||540;
var slides=Array.prototype.slice.call(document.querySelectorAll('.fy-slide'));
var total=slides.length,mode='list',cur=0,notes=false,fitted=[];
var bridge=window.FyloOffice||null;
function call(name,a,b){
  if(!bridge||typeof bridge[name]!=='function')return;
  try{if(b!==undefined)bridge[name](a,b);else if(a!==undefined)bridge[name](a);else bridge[name]();}catch(e){}
}
function hasNotes(i){var s=slides[i];return !!(s&&s.querySelector('.fy-notes'));}
function unshow(s){s.style.minHeight='';var n=s.querySelector('.fy-notes');if(n)n.style.maxHeight='';}
function apply(s,k){
  var f=s.querySelector('.fy-frame'),st=f?f.firstElementChild:null;
  if(!f||!st)return;
  f.style.width=(W*k)+'px';f.style.height=(H*k)+'px';
  st.style.transform='scale('+k+')';
}
function layout(){
  var k;
  if(mode==='show'){
    var vh=window.innerHeight,room=vh*(notes&&hasNotes(cur)?0.66:1);
    k=Math.min(window.innerWidth/W,room/H);
    var c=slides[cur];
    if(c){
      c.style.minHeight=vh+'px';
      var n=c.querySelector('.fy-notes');
      if(n)n.style.maxHeight=Math.round(vh*0.3)+'px';
    }
  }else{
    var probe=slides[0];
    if(!probe)return;
    k=probe.clientWidth/W;
  }
  if(!(k>0))return;
  for(var i=0;i<total;i++)apply(slides[i],k);
}
function fit(tx){
  var tc=tx.firstElementChild;
  if(!tc)return;
  var cs=window.getComputedStyle(tx);
  var avail=tx.clientHeight-(parseFloat(cs.paddingTop)||0)-(parseFloat(cs.paddingBottom)||0);
  if(!(avail>0))return;
  var fs=parseFloat(tx.style.getPropertyValue('--fs'))||1,guard=0;
  while(tc.offsetHeight>avail+0.5&&fs>0.3&&guard<16){
    fs=Math.max(0.3,fs*0.93);
    tx.style.setProperty('--fs',fs.toFixed(3));
    guard++;
  }
}
var io=null;
function fitSlide(i){
  if(fitted[i])return;
  var s=slides[i];
  if(!s||s.offsetParent===null)return;
  fitted[i]=true;
  if(io)io.unobserve(s);
  var boxes=s.querySelectorAll('.fy-fit');
  for(var b=0;b<boxes.length;b++)fit(boxes[b]);
}
function show(i){
  if(!total)return;
  i=Math.max(0,Math.min(total-1,i));
  var before=slides[cur];
  if(before){before.classList.remove('fy-cur');unshow(before);}
  cur=i;
  slides[i].classList.add('fy-cur');
  layout();
  fitSlide(i);
  window.scrollTo(0,0);
  call('slideChanged',cur,total);
}
function step(d){
  var i=cur+d;
  while(i>=0&&i<total&&slides[i].hasAttribute('data-hidden'))i+=d;
  if(i<0||i>=total)return false;
  show(i);
  return true;
}
function zoomed(){return !!(window.visualViewport&&window.visualViewport.scale>1.05);}
window.fySetMode=function(m,i){
  if(m!=='list'&&m!=='grid'&&m!=='show')return;
  if(typeof i==='number'&&i>=0&&total)cur=Math.min(total-1,Math.floor(i));
  for(var k=0;k<total;k++){slides[k].classList.remove('fy-cur');unshow(slides[k]);}
  mode=m;
  root.classList.remove('fy-list','fy-grid','fy-show');
  root.classList.add('fy-'+m);
  if(m==='show'){show(cur);return;}
  layout();
  var s=slides[cur];
  if(s)s.scrollIntoView({block:m==='grid'?'center':'start'});
  call('slideChanged',cur,total);
};
window.fyGo=function(i){
  if(!total)return;
  i=Math.max(0,Math.min(total-1,Math.floor(i)||0));
  if(mode==='show'){show(i);return;}
  cur=i;
  var s=slides[i];
  if(s)s.scrollIntoView({block:'start'});
  call('slideChanged',cur,total);
};
window.fyNext=function(){if(mode==='show')return step(1);window.fyGo(cur+1);return true;};
window.fyPrev=function(){if(mode==='show')return step(-1);window.fyGo(cur-1);return true;};
window.fyNotes=function(on){notes=!!on;root.classList.toggle('fy-notes-on',notes);layout();};
var ticking=false;
function track(){
  var line=window.innerHeight*0.3,best=0;
  for(var i=0;i<total;i++){
    best=i;
    if(slides[i].getBoundingClientRect().bottom>line)break;
  }
  if(best!==cur){cur=best;call('slideChanged',cur,total);}
}
window.addEventListener('scroll',function(){
  if(mode==='show'||ticking)return;
  ticking=true;
  window.requestAnimationFrame(function(){ticking=false;track();});
},{passive:true});
document.addEventListener('click',function(e){
  var t=e.target;
  if(mode==='grid'){
    var s=t&&t.closest?t.closest('.fy-slide'):null;
    if(s){
      e.preventDefault();
      window.fySetMode('list',parseInt(s.getAttribute('data-i'),10)||0);
      call('modeChanged','list');
    }
    return;
  }
  var link=t&&t.closest?t.closest('[data-href],[data-go]'):null;
  if(link){
    e.preventDefault();
    var go=link.getAttribute('data-go'),href=link.getAttribute('data-href');
    if(go==='next')window.fyNext();
    else if(go==='prev')window.fyPrev();
    else if(go==='first')window.fyGo(0);
    else if(go==='last')window.fyGo(total-1);
    else if(go)window.fyGo(parseInt(go,10)||0);
    else if(href)call('openLink',href);
    return;
  }
  if(mode==='show'){
    if(zoomed())return;
    if(t&&t.closest&&t.closest('.fy-notes'))return;
    if(e.clientX<window.innerWidth*0.3)step(-1);else step(1);
  }
},true);
var sx=0,sy=0,multi=false;
document.addEventListener('touchstart',function(e){
  if(mode!=='show')return;
  multi=e.touches.length>1;
  var p=e.touches[0];
  sx=p.clientX;sy=p.clientY;
},{passive:true});
document.addEventListener('touchend',function(e){
  if(mode!=='show'||multi||zoomed()||e.touches.length>0)return;
  var p=e.changedTouches[0],dx=p.clientX-sx,dy=p.clientY-sy;
  if(Math.abs(dx)>48&&Math.abs(dx)>Math.abs(dy)*1.4){if(dx<0)step(1);else step(-1);}
},{passive:true});
document.addEventListener('keydown',function(e){
  if(mode!=='show')return;
  var k=e.key;
  if(k==='ArrowRight'||k==='ArrowDown'||k==='PageDown'||k===' '||k==='Enter'){step(1);e.preventDefault();}
  else if(k==='ArrowLeft'||k==='ArrowUp'||k==='PageUp'||k==='Backspace'){step(-1);e.preventDefault();}
  else if(k==='Home'){show(0);e.preventDefault();}
  else if(k==='End'){show(total-1);e.preventDefault();}
});
var resizeTimer=0;
window.addEventListener('resize',function(){
  clearTimeout(resizeTimer);
  resizeTimer=setTimeout(function(){layout();if(mode==='show')fitSlide(cur);},120);
});
layout();
if('IntersectionObserver' in window){
  io=new IntersectionObserver(function(entries){
    for(var e=0;e<entries.length;e++){
      if(entries[e].isIntersecting)fitSlide(parseInt(entries[e].target.getAttribute('data-i'),10)||0);
    }
  },{rootMargin:'300px 0px'});
  slides.forEach(function(s,i){if(s.querySelector('.fy-fit'))io.observe(s);else fitted[i]=true;});
}else{
  slides.forEach(function(_,i){fitSlide(i);});
}
call('ready',total);
})();"""
}
