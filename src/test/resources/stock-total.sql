select sum(qty) as total from article;
