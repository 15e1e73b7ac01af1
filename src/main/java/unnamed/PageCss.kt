package unnamed

/**
 * The style sheet and scripts of a rendered DOCX page (see [DocxDocumentRenderer.convert]).
 * The style sheet has two placeholders: `__FONT__` (the document's CSS font family) and
 * `__PAGE__` (the page colour).
 */
object PageCss {
    private val CSS = """
html,body{margin:0;padding:0}
body{font-family:__FONT__;color:#000;-webkit-text-size-adjust:none;word-wrap:break-word}
html.fy-paged body{background:#d9d9d9}
html.fy-reflow body{background:__PAGE__}
.fy-p{margin:0;white-space:pre-wrap;min-height:1em}
.fy-num{display:inline-block;white-space:pre;text-indent:0}
.fy-pb{height:0}
.fy-bm{display:inline}
.fy-link{color:#0563c1;text-decoration:underline;cursor:pointer}
.fy-math{font-family:'Cambria Math',serif;font-style:italic}
.fy-fnref{cursor:pointer;font-size:.7em;line-height:0}
.fy-fn{font-size:.7em;vertical-align:super;line-height:0}
.fy-notes{border-top:1px solid #999;margin-top:12pt;padding-top:6pt}
.fy-notes-title{font-weight:700;margin-bottom:4pt}
.fy-tbl{border-collapse:collapse}
.fy-tbl td{vertical-align:top;overflow-wrap:anywhere}
.fy-img{display:inline-block;vertical-align:bottom}
.fy-crop{display:inline-block;position:relative;overflow:hidden;vertical-align:bottom}
.fy-crop img{position:absolute;max-width:none}
.fy-ph{display:inline-block;box-sizing:border-box;background:#f2f2f2;border:1px dashed #999;color:#666;text-align:center;font:12px sans-serif;overflow:hidden}
.fy-tb{display:inline-block;box-sizing:border-box;padding:3.6pt 7.2pt;vertical-align:top;overflow:hidden}
.fy-grp{display:inline-block;position:relative;vertical-align:top}
.fy-page{position:relative;margin:16px auto;background:__PAGE__;box-shadow:0 1px 4px rgba(0,0,0,.35);overflow:hidden}
.fy-body,.fy-hdr,.fy-ftr{position:absolute;overflow:hidden}
.fy-ftr{display:flex;flex-direction:column;justify-content:flex-end}
html.fy-reflow .fy-sec{padding:12px 16px}
html.fy-reflow .fy-sec+.fy-sec{border-top:1px dashed #bbb}
html.fy-reflow .fy-tbl{max-width:100%;table-layout:auto!important}
html.fy-reflow .fy-img,html.fy-reflow .fy-ph,html.fy-reflow .fy-tb{max-width:100%;float:none!important}
html.fy-reflow .fy-img{height:auto!important}
html.fy-edit .fy-ed{outline:none}
html.fy-edit .fy-ed:focus{background:rgba(5,99,193,.06)}
"""

    /**
     * Lays the page out once loaded. Paged: each section's flow is poured into pages of the
     * section's size and margins (a `fy-pb` marker starts a new page), each page gets the
     * section's header and footer (the first-page ones when the section has a title page), and
     * page number fields are filled. Reflow: the flow stays as it is and page fields stay empty.
     * Links go to their bookmark or are opened by the viewer; note references go to their note.
     */
    private val BOOT = """
(function(){
var root=document.documentElement,paged=root.classList.contains('fy-paged'),pages=[];
function num(el,k){return parseFloat(el.getAttribute('data-'+k))||0;}
function tpl(sec,cls){for(var c=sec.firstElementChild;c;c=c.nextElementSibling){if(c.tagName==='TEMPLATE'&&c.classList.contains(cls))return c.content;}return null;}
function fields(scope,n,total){
 var a=scope.querySelectorAll('.fy-pgnum');for(var i=0;i<a.length;i++)a[i].textContent=n;
 var b=scope.querySelectorAll('.fy-pgtotal');for(var j=0;j<b.length;j++)b[j].textContent=total;}
function layout(sec){
 var w=num(sec,'w'),h=num(sec,'h'),mt=num(sec,'mt'),mr=num(sec,'mr'),mb=num(sec,'mb'),ml=num(sec,'ml'),hd=num(sec,'hd'),ft=num(sec,'ft');
 var flow=sec.querySelector('.fy-flow');if(!flow)return;
 var items=Array.prototype.slice.call(flow.childNodes),limit=Math.max(h-mt-mb,40),body=null,count=0,titlePg=sec.hasAttribute('data-titlepg');
 function box(cls,css,content){var d=document.createElement('div');d.className=cls;d.style.cssText=css;if(content)d.appendChild(content.cloneNode(true));return d;}
 function newPage(){
  var page=document.createElement('div'),first=count===0&&titlePg;
  page.className='fy-page';page.style.width=w+'px';page.style.height=h+'px';
  var hdr=tpl(sec,first?'fy-t-hdr1':'fy-t-hdr'),ftr=tpl(sec,first?'fy-t-ftr1':'fy-t-ftr');
  if(hdr)page.appendChild(box('fy-hdr','left:'+ml+'px;right:'+mr+'px;top:'+hd+'px;max-height:'+Math.max(mt-hd,0)+'px',hdr));
  body=box('fy-body','left:'+ml+'px;right:'+mr+'px;top:'+mt+'px;height:'+limit+'px',null);
  page.appendChild(body);
  if(ftr)page.appendChild(box('fy-ftr','left:'+ml+'px;right:'+mr+'px;bottom:'+ft+'px;max-height:'+Math.max(mb-ft,0)+'px',ftr));
  sec.appendChild(page);pages.push(page);count++;}
 newPage();
 for(var i=0;i<items.length;i++){
  var n=items[i];
  if(n.nodeType===1&&n.classList.contains('fy-pb')){if(body.childNodes.length)newPage();continue;}
  body.appendChild(n);
  if(n.nodeType===1&&body.scrollHeight>limit+1&&body.childNodes.length>1){body.removeChild(n);newPage();body.appendChild(n);}
 }
 flow.parentNode.removeChild(flow);}
if(paged){
 var secs=document.querySelectorAll('.fy-sec');
 for(var s=0;s<secs.length;s++)layout(secs[s]);
 for(var p=0;p<pages.length;p++)fields(pages[p],String(p+1),String(pages.length));
}else fields(document,'','');
document.addEventListener('click',function(e){
 var t=e.target&&e.target.closest?e.target.closest('.fy-link,.fy-fnref'):null;if(!t)return;
 if(t.classList.contains('fy-fnref')){var note=document.getElementById(t.getAttribute('data-note'));if(note)note.scrollIntoView();return;}
 var anchor=t.getAttribute('data-anchor');
 if(anchor){var bm=document.getElementById('bm-'+anchor);if(bm){bm.scrollIntoView();return;}}
 var href=t.getAttribute('data-href');
 if(href&&!root.classList.contains('fy-edit')&&/^(https?|mailto):/i.test(href))window.location.href=href;
});
})();
"""

    fun get(): String = CSS

    fun getBootScript(): String = BOOT

    /** The editor's script (see [DocxEditScript]), run when the page is rendered for editing. */
    fun getEditScript(): String = DocxEditScript.source
}
