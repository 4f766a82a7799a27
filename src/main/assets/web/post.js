// Called by the post pager when the post has no reblogged-from or original blog
function removeReblogged() { var e = document.getElementById("reblogged"); if (e) e.parentNode.removeChild(e); }
function removeOriginal() { var e = document.getElementById("original"); if (e) e.parentNode.removeChild(e); }
