package unnamed

/**
 * The script of the DOCX editor page (PageCss.getEditScript). With `fy-edit` on the html element,
 * every paragraph the renderer marked `fy-ed` (plain text runs only; data-p is its ordinal, each
 * span's data-r the index of its w:r) becomes editable. It defines:
 * - window.fyCollectEdits(): the changed paragraphs as the JSON text [DocxEditor.parseEdits] reads
 *   ({"p", "paras": [[{"t","b","i","u","r"} or {"br":1}...]...], "st", "ls", "del"}); Enter splits a
 *   paragraph into several "paras";
 * - window.fyParagraphAction(command): runs a [ParagraphAction] on the paragraph with the cursor,
 *   true when it ran;
 * - window.fyRestoreParagraph(): brings back the paragraph deleted last.
 * Each change is reported to the FyloDocxEditor interface when the app adds one.
 */
object DocxEditScript {
    val source: String = """
(function(){
if(!document.documentElement.classList.contains('fy-edit'))return;
var eds=[].slice.call(document.querySelectorAll('.fy-ed'));
var meta={},current=null,deleted=[];
var css=document.createElement('style');
css.textContent='.fy-ed[contenteditable]{outline:none;min-height:1em}.fy-ed[contenteditable]:focus{box-shadow:0 0 0 2px rgba(66,133,244,.45)}';
document.head.appendChild(css);
function changed(el){var p=el.getAttribute('data-p');meta[p]=meta[p]||{};meta[p].dirty=1;if(window.FyloDocxEditor)window.FyloDocxEditor.changed();}
eds.forEach(function(el){
  el.setAttribute('contenteditable','true');
  el.setAttribute('spellcheck','false');
  el.addEventListener('input',function(){changed(el);});
  el.addEventListener('focus',function(){current=el;});
});
function paragraphOf(node){
  while(node&&node!==document.body){if(node.nodeType===1&&node.classList.contains('fy-ed'))return node;node=node.parentNode;}
  return null;
}
document.addEventListener('selectionchange',function(){var s=window.getSelection();var p=s&&s.anchorNode?paragraphOf(s.anchorNode):null;if(p)current=p;});
function underlined(node,el){
  for(var n=node;n&&n!==el.parentNode;n=n.parentNode){
    if(n.nodeType===1&&(getComputedStyle(n).textDecorationLine||'').indexOf('underline')>=0)return true;
  }
  return false;
}
function collect(el){
  var paras=[[]],pending=false;
  function add(piece){if(pending){paras.push([]);pending=false;}paras[paras.length-1].push(piece);}
  function walk(node,run){
    for(var n=node.firstChild;n;n=n.nextSibling){
      if(n.nodeType===3){
        if(!n.nodeValue)continue;
        var parent=n.parentNode,style=getComputedStyle(parent);
        add({t:n.nodeValue,b:(parseInt(style.fontWeight,10)||400)>=600?1:0,i:style.fontStyle==='italic'?1:0,u:underlined(parent,el)?1:0,r:run});
      }else if(n.nodeType===1){
        if(n.classList.contains('fy-num'))continue;
        if(n.tagName==='BR'){add({br:1});continue;}
        var block=n.tagName==='DIV'||n.tagName==='P';
        if(block&&(pending||paras[paras.length-1].length)){paras.push([]);pending=false;}
        walk(n,n.hasAttribute('data-r')?parseInt(n.getAttribute('data-r'),10):run);
        if(block)pending=true;
      }
    }
  }
  walk(el,-1);
  // A break that ends a paragraph is the browser's placeholder for an empty line, not text.
  paras.forEach(function(pieces){if(pieces.length&&pieces[pieces.length-1].br)pieces.pop();});
  return paras;
}
window.fyCollectEdits=function(){
  var out=[];
  eds.forEach(function(el){
    var p=el.getAttribute('data-p'),m=meta[p];
    if(!m)return;
    var edit={p:parseInt(p,10),paras:collect(el)};
    if(m.st)edit.st=m.st;
    if(m.ls)edit.ls=m.ls;
    if(m.del)edit.del=1;
    out.push(edit);
  });
  return JSON.stringify(out);
};
// Only the size shows the new style: a weight set here would be read back as bold text.
var SIZES={title:'2em',h1:'1.6em',h2:'1.3em',h3:'1.15em',normal:''};
function renumber(){
  var n=0;
  eds.forEach(function(el){
    var m=meta[el.getAttribute('data-p')]||{};
    if(m.del)return;
    if(m.ls!=='number'){n=0;return;}
    var label=el.querySelector('.fy-num');
    if(label)label.textContent=(++n)+'.\u00a0';
  });
}
function setList(el,kind){
  var old=el.querySelector('.fy-num');
  if(old)old.parentNode.removeChild(old);
  if(kind==='none')return;
  var label=document.createElement('span');
  label.className='fy-num';
  label.setAttribute('contenteditable','false');
  label.textContent=kind==='bullet'?'\u2022\u00a0':'1.\u00a0';
  el.insertBefore(label,el.firstChild);
}
window.fyParagraphAction=function(command){
  var el=current;
  if(!el||!el.isConnected)return false;
  var p=el.getAttribute('data-p'),m=meta[p]=meta[p]||{};
  if(command==='b'||command==='i'||command==='u'){
    el.focus();
    if(!document.execCommand(command==='b'?'bold':command==='i'?'italic':'underline'))return false;
  }else if(SIZES.hasOwnProperty(command)){
    m.st=command;
    el.style.fontSize=SIZES[command];
  }else if(command==='bullet'||command==='number'||command==='none'){
    m.ls=command;
    setList(el,command);
  }else if(command==='del'){
    m.del=1;
    el.style.display='none';
    deleted.push(el);
    current=null;
  }else return false;
  changed(el);
  renumber();
  return true;
};
window.fyRestoreParagraph=function(){
  var el=deleted.pop();
  if(!el)return false;
  meta[el.getAttribute('data-p')].del=0;
  el.style.display='';
  current=el;
  renumber();
  return true;
};
})();
"""
}
