media segment 0
